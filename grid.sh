# Makes this machine a one-host Grid Engine cluster and starts it; source it as root: . ./grid.sh
apt-get update -q >/dev/null && DEBIAN_FRONTEND=noninteractive apt-get install -yq gridengine-master gridengine-exec gridengine-drmaa-dev libdrmaa1.0-java xvfb netcat-openbsd >/dev/null
. /var/lib/gridengine/default/common/settings.sh
export LD_PRELOAD=libjemalloc.so.2 LD_LIBRARY_PATH=/usr/lib/gridengine-drmaa/lib
echo "localhost $(hostname)" > $SGE_ROOT/default/common/host_aliases
/etc/init.d/gridengine-master start
until qconf -sh >/dev/null 2>&1; do sleep 1; done
sge=$(mktemp -d)
qconf -as localhost
EDITOR=cat qconf -ae | sed 's/^hostname .*/hostname localhost/' > $sge/host; qconf -Ae $sge/host
EDITOR=cat qconf -aq all.q | sed 's/^hostlist .*/hostlist localhost/; s/^pe_list .*/pe_list NONE/' > $sge/queue; qconf -Aq $sge/queue
qconf -sconf | sed 's/^\(min_[ug]id\) .*/\1 0/' > $sge/global; qconf -Mconf $sge/global
qconf -ssconf | sed 's/^schedule_interval .*/schedule_interval 0:0:1/' > $sge/sched; qconf -Msconf $sge/sched
/etc/init.d/gridengine-exec start
until qstat -f | grep all.q@localhost | grep -qv au; do sleep 1; done
