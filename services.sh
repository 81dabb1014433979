#!/bin/bash
# Brings up, idempotently, what the feedback application needs on this machine (run as root):
# PostgreSQL with the databases feedback and corm, a Subversion repository served by Apache
# mod_dav_svn on 127.0.0.1:8090, an SMTP server on 127.0.0.1:25 keeping every message in the
# Maildir /var/lib/feedback/mail, and the data provider stand-in (stubs/provider.py) on 127.0.0.1:8091.
set -e
cd "$(dirname "$0")"
DATA=/var/lib/feedback

port_open() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_port() {
	for i in $(seq 50); do port_open $1 && return; sleep 0.2; done
	echo "nothing answers on port $1" >&2; exit 1
}

missing=""
for p in postgresql apache2 libapache2-mod-svn subversion python3-aiosmtpd; do
	dpkg-query -W -f '${Status}' $p 2>/dev/null | grep -q "ok installed" || missing="$missing $p"
done
if [ -n "$missing" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi
mkdir -p $DATA

# PostgreSQL: role feedback, databases feedback and corm
cluster=$(pg_lsclusters -h | head -1 | cut -d' ' -f1,2)
pg_ctlcluster $cluster status >/dev/null 2>&1 || pg_ctlcluster $cluster start
wait_port 5432
sql() { runuser -u postgres -- psql -qtAc "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'feedback'")" = 1 ] ||
	sql "CREATE ROLE feedback LOGIN PASSWORD 'feedback'"
for db in feedback corm; do
	[ "$(sql "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] ||
		runuser -u postgres -- createdb -O feedback $db
done
export PGPASSWORD=feedback PGOPTIONS="-c client_min_messages=warning"
psql -q -h 127.0.0.1 -U feedback -d feedback -f src/main/sql/feedback.sql
psql -q -h 127.0.0.1 -U feedback -d corm -f stubs/corm.sql

# Subversion: repository with trunk and branches, served over http by Apache as www-data
if [ ! -d $DATA/svn ]; then
	svnadmin create $DATA/svn
	svn mkdir -q -m "trunk and branches" file://$DATA/svn/trunk file://$DATA/svn/branches
	chown -R www-data:www-data $DATA/svn
fi
cat > $DATA/httpd.conf <<CONF
ServerRoot /etc/apache2
ServerName 127.0.0.1
Listen 127.0.0.1:8090
LoadModule mpm_prefork_module /usr/lib/apache2/modules/mod_mpm_prefork.so
LoadModule authz_core_module /usr/lib/apache2/modules/mod_authz_core.so
LoadModule dav_module /usr/lib/apache2/modules/mod_dav.so
LoadModule dav_svn_module /usr/lib/apache2/modules/mod_dav_svn.so
User www-data
Group www-data
PidFile $DATA/httpd.pid
DefaultRuntimeDir $DATA
ErrorLog $DATA/httpd-error.log
<Location /svn/feedback>
	DAV svn
	SVNPath $DATA/svn
	Require all granted
</Location>
CONF
port_open 8090 || apache2 -f $DATA/httpd.conf -k start
wait_port 8090

# mail
port_open 25 || setsid /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:25 \
	-c aiosmtpd.handlers.Mailbox $DATA/mail >$DATA/smtp.log 2>&1 < /dev/null &
wait_port 25

# data provider stand-in
port_open 8091 || setsid /usr/bin/python3 stubs/provider.py 8091 stubs/provider-data.xml \
	>$DATA/provider.log 2>&1 < /dev/null &
wait_port 8091
echo "services are up"
