#!/usr/bin/env bash
# Stand-in for the log database (a SQL Server holding the log service's procedures): starts
# PostgreSQL 15 on localhost:5432 and creates the database logdb, its user gerlog (password
# gerlog) and the tables and procedures of logdb.sql. Run it as root; running it again is harmless.
set -e
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null || [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
  apt-get update && apt-get install -y postgresql-15
fi
pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
su postgres -c 'pg_isready -q -p 5432' || pg_ctlcluster 15 main start
for i in $(seq 30); do su postgres -c 'pg_isready -q -p 5432' && break; sleep 1; done
su postgres -c "psql -p 5432 -tAc \"select 1 from pg_roles where rolname = 'gerlog'\"" | grep -q 1 ||
  su postgres -c "psql -p 5432 -c \"create user gerlog password 'gerlog'\""
su postgres -c "psql -p 5432 -tAc \"select 1 from pg_database where datname = 'logdb'\"" | grep -q 1 ||
  su postgres -c "createdb -p 5432 -O gerlog logdb"
PGPASSWORD=gerlog psql -q -h localhost -p 5432 -U gerlog -d logdb -v ON_ERROR_STOP=1 -f logdb.sql
echo "Banco de log (substituto) pronto em localhost:5432/logdb"
