#!/bin/sh
# Installs MariaDB where missing, starts it, and creates the database and user that the default
# config.yml names. Run as root.
set -e
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS lastseen;
CREATE USER IF NOT EXISTS 'lastseen'@'localhost' IDENTIFIED BY 'lastseen';
GRANT ALL ON lastseen.* TO 'lastseen'@'localhost';"
