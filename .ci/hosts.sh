#!/bin/bash
# Starts the real test hosts on this machine (run as root; idempotent, non-interactive):
# Son of Grid Engine on this one host, OpenSSH's sshd on 127.0.0.1:${SCHED_PORT:-2222} with
# password login, and the cluster account ${SCHED_USER:-sgeuser} / ${SCHED_PASSWORD:-sgepass}.
set -e
U=${SCHED_USER:-sgeuser}
P=${SCHED_PASSWORD:-sgepass}
PORT=${SCHED_PORT:-2222}
SGE_ROOT=/var/lib/gridengine
H=$(hostname)
export DEBIAN_FRONTEND=noninteractive
[ -x /usr/sbin/sshd ] && [ -x /usr/sbin/sge_qmaster ] || apt-get update -q
getent hosts "$H" >/dev/null || echo "127.0.0.1 $H" >> /etc/hosts
# 127.0.0.1 reverse-resolves to "localhost"; tell SGE that localhost is $H
mkdir -p $SGE_ROOT/default/common
echo "$H localhost" > $SGE_ROOT/default/common/host_aliases
echo "gridengine-common shared/gridenginemaster string $H" | debconf-set-selections
apt-get install -y -q --no-install-recommends \
  gridengine-master gridengine-exec gridengine-client openssh-server
cd /
pgrep -x sge_qmaster >/dev/null || /usr/sbin/sge_qmaster
n=0; until qconf -sh >/dev/null 2>&1; do n=$((n+1)); [ $n -lt 60 ]; sleep 1; done
pgrep -x sge_execd >/dev/null || /usr/sbin/sge_execd
n=0; until qconf -se "$H" >/dev/null 2>&1; do n=$((n+1)); [ $n -lt 60 ]; sleep 1; done
qconf -as "$H" >/dev/null
if ! qconf -sq all.q >/dev/null 2>&1; then
  EDITOR=cat qconf -aq all.q 2>/dev/null | sed -e "s/^hostlist .*/hostlist $H/" \
    -e 's/^pe_list .*/pe_list NONE/' -e "s/^slots .*/slots $(nproc)/" > /tmp/all.q
  qconf -Aq /tmp/all.q
fi
qconf -ssconf | sed -e 's/^schedule_interval .*/schedule_interval 0:0:1/' \
  -e 's/^flush_submit_sec .*/flush_submit_sec 1/' -e 's/^flush_finish_sec .*/flush_finish_sec 1/' > /tmp/sconf
qconf -Msconf /tmp/sconf

# the cluster account
id "$U" >/dev/null 2>&1 || useradd -m -s /bin/bash "$U"
echo "$U:$P" | chpasswd
grep -q settings.sh /home/$U/.bashrc 2>/dev/null || echo ". $SGE_ROOT/default/common/settings.sh" >> /home/$U/.bashrc
echo "set enable-bracketed-paste off" > /home/$U/.inputrc
chown "$U:" /home/$U/.bashrc /home/$U/.inputrc

# sshd from its own config file
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
cat > /etc/ssh/sshd_config_scheduler <<CONF
Port $PORT
ListenAddress 127.0.0.1
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
PidFile /run/sshd_scheduler.pid
Subsystem sftp /usr/lib/openssh/sftp-server
CONF
[ -f /run/sshd_scheduler.pid ] && kill -0 "$(cat /run/sshd_scheduler.pid)" 2>/dev/null \
  || /usr/sbin/sshd -f /etc/ssh/sshd_config_scheduler
n=0; until (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do n=$((n+1)); [ $n -lt 30 ]; sleep 1; done
