/*
 * Tests the launcher in SGE.main by answering its dialogs automatically and catching its calls to
 * System.exit. A Swing timer answers any dialog that is showing and records its text. A temporary
 * security manager records the exit code instead of letting the JVM stop. connectsKernel acts as a
 * front end on a local server socket. The queue tests disable all.q with qmod to make the launcher
 * wait or cancel.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.Scanner;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Test;

public class SGETest
{
	static final String KERNEL = new File("stubs/MathKernel").getAbsolutePath();

	String message;
	int status;

	// Runs SGE.main, answering its dialog and catching System.exit
	void launch(int answer, String... args)
	{
		// A status of -1 means no exit was requested, and a null message means no dialog appeared;
		// startsKernel relies on both.
		status = -1;
		message = null;
		Timer timer = new Timer(200, e ->
		{
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
				{
					// Expects the dialog's first content component to be the JOptionPane; setValue
					// closes it with the given answer.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					message = pane.getMessage().toString();
					pane.setValue(answer);
				}
		});
		timer.start();
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission)
			{
			}

			public void checkExit(int code)
			{
				status = code;
				// Throwing stops the exit, so control returns to the catch below instead of ending
				// the JVM.
				throw new SecurityException();
			}
		});
		try
		{
			SGE.main(args);
		}
		catch (SecurityException e)
		{
		}
		finally
		{
			// Done in finally so the security manager and timer never carry over into later tests.
			System.setSecurityManager(null);
			timer.stop();
		}
	}

	// Launches a kernel and checks that it reaches the front end with the MathLink options
	void connectsKernel() throws Exception
	{
		try (ServerSocket frontEnd = new ServerSocket(0))
		{
			// accept waits at most 5 seconds, so a kernel that never connects fails the test with
			// a timeout exception.
			frontEnd.setSoTimeout(5000);
			String link = frontEnd.getLocalPort() + "@localhost";
			launch(JOptionPane.YES_OPTION, KERNEL, link);
			assertEquals(-1, status);
			try (Socket kernel = frontEnd.accept())
			{
				assertEquals("-mathlink -LinkMode Connect -LinkProtocol TCPIP -LinkName " + link,
					new Scanner(kernel.getInputStream()).nextLine());
			}
		}
	}

	// Runs a grid command, returning its output
	static String grid(String... command) throws Exception
	{
		return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes());
	}

	@Test
	public void startsKernel() throws Exception
	{
		connectsKernel();
		assertNull(message);
	}

	@Test
	public void rejectsWrongArgumentCount()
	{
		launch(JOptionPane.OK_OPTION, KERNEL);
		assertEquals(1, status);
		assertTrue(message.startsWith("Remote command called with 1 arguments \n2 arguments expected"));
	}

	@Test(timeout = 60000)
	public void waitsForResources() throws Exception
	{
		grid("qmod", "-d", "all.q");
		// Re-enables the queue in the background after 10 seconds, so the launcher first reports
		// that no resource is available and then goes on.
		new ProcessBuilder("sh", "-c", "sleep 10; qmod -e all.q").start();
		connectsKernel();
		assertTrue(message.startsWith("No resource available"));
		launch(JOptionPane.YES_OPTION, KERNEL, "1@localhost");
	}

	@Test
	public void cancels() throws Exception
	{
		grid("qmod", "-d", "all.q");
		// Answering no should exit with status 1 and leave no job behind in the qstat output.
		launch(JOptionPane.NO_OPTION, KERNEL, "1@localhost");
		String jobs = grid("qstat");
		// Re-enabled before the asserts so a failing assert does not leave the queue disabled.
		grid("qmod", "-e", "all.q");
		assertEquals(1, status);
		assertEquals("", jobs);
	}
}
