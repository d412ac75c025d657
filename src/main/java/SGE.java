/*
 * Submits a kernel command as a DRMAA job whose arguments make it connect back over TCP/IP to a
 * given link name. After submitting, it waits for the job to start, asking the user whether to
 * keep waiting if it is not running yet. Any DRMAA error ends the process with status 1.
 */
import java.util.Vector;

import javax.swing.JOptionPane;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;

public class SGE
{
	public static void main(String[] args)
	{
		// Exactly two arguments are required: the kernel command and the link name.
		if (args.length != 2)
		{
			JOptionPane.showMessageDialog (null, "Remote command called with "
			              + args.length + " arguments \n"
			              + "2 arguments expected for Kernel configuration options. \n"
			              + "Please refer to the section Working with gridMathematica "
			              + "Remote Kernels in the documentation.",
			              "Wolfram Mathematica", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		String mathKernel = args[0];

		// The capacity of 7 matches the seven options added below, and args[1] becomes the value
		// after -LinkName.
		Vector mathOptions = new Vector(7);

		mathOptions.addElement(new String("-mathlink"));
		mathOptions.addElement(new String("-LinkMode"));
		mathOptions.addElement(new String("Connect"));
		mathOptions.addElement(new String("-LinkProtocol"));
		mathOptions.addElement(new String("TCPIP"));
		mathOptions.addElement(new String("-LinkName"));
		mathOptions.addElement(new String(args[1]));

		String osName = System.getProperty("os.name");

		SessionFactory factory = SessionFactory.getFactory();
        Session session = factory.getSession();

		try
		{
			session.init(null);

			JobTemplate job = session.createJobTemplate();
			job.setJobName("Wolfram_Mathematica");

			// The leading colon follows the DRMAA path form of host:path with the host left empty.
			if (! osName.startsWith("Windows")) {
				job.setOutputPath(":/dev/null");
				job.setErrorPath(":/dev/null");
			}

			job.setRemoteCommand (mathKernel);
			job.setArgs(mathOptions);

			String id = session.runJob(job);

			try
			{
				// A 5 second grace period means a job that starts quickly never shows the dialog.
				Thread.sleep(5000L);
			}
			catch (java.lang.InterruptedException e)
			{
			}

			int prog_stat = session.getJobProgramStatus(id);

			// Job not yet running: let the user choose to wait or cancel
			if (prog_stat != Session.RUNNING)
			{
				int reply = JOptionPane.showConfirmDialog(null,
							"No resource available. Select Yes to wait for \n" +
	                     	"available resources or No to cancel.",
	                     	"Wolfram Research",
				    JOptionPane.YES_NO_OPTION);

				// The status is read again because the job may have started while the dialog was
				// open, so No cancels only a job that still is not running.
				prog_stat = session.getJobProgramStatus(id);

				if (reply == JOptionPane.NO_OPTION && prog_stat != Session.RUNNING)
				{
					session.control(id, Session.TERMINATE);
					session.deleteJobTemplate(job);
					session.exit();
					System.exit(1);
				}

			if (reply == JOptionPane.NO_OPTION && prog_stat == Session.RUNNING)
				JOptionPane.showMessageDialog (null, "Remote kernel is already running." , "Wolfram Mathematica", JOptionPane.ERROR_MESSAGE);

				// The status is polled every 2 seconds until the job is RUNNING, DONE or FAILED,
				// and interrupts are ignored.
				while (prog_stat != Session.RUNNING && prog_stat != Session.DONE && prog_stat != Session.FAILED)
				{
					try
					{
						Thread.sleep(2000L);
					}
					catch (java.lang.InterruptedException e)
					{
					}
					prog_stat = session.getJobProgramStatus(id);
				}
			}

			// Only the template and session are released here, and the submitted job is not
			// controlled.
			session.deleteJobTemplate(job);
			session.exit();
		}



		catch(DrmaaException e)
		{
			System.out.println("Kernel Error: " + e.getMessage());
			try
			{
				session.exit();
			}
			catch (DrmaaException x)
			{
			}
			System.exit(1);
		}
	}
}
