#!/usr/bin/env bash
# Gives the tests and the example a local PostgreSQL on 127.0.0.1:5432 with the user and
# database "imp" (password "imp"): installs Debian's postgresql when missing, and starts it.
set -e
if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h)" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
# A socket lock left by a server that is gone may name a live process and stop the start.
if pg_lsclusters -h | grep -q ' down '; then
	rm -f /var/run/postgresql/.s.PGSQL.*.lock
fi
service postgresql start
su postgres -c psql <<'SQL'
SELECT 'CREATE USER imp PASSWORD ''imp''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'imp')\gexec
SELECT 'CREATE DATABASE imp OWNER imp' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'imp')\gexec
SQL
