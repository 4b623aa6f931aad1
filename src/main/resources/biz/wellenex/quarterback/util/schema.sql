-- Tables for the TransactionLogger, RowLock, Sequencer and PropertiesStorer (MariaDB/MySQL)
CREATE TABLE IF NOT EXISTS translogdemo (nr INT NOT NULL PRIMARY KEY, content TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS rowlocktable (tablename VARCHAR(255) NOT NULL, rownr INT NOT NULL, PRIMARY KEY (tablename, rownr));
CREATE TABLE IF NOT EXISTS sequencetable (name VARCHAR(255) NOT NULL PRIMARY KEY, lastnr INT NOT NULL);
CREATE TABLE IF NOT EXISTS propertiestable (name VARCHAR(255) NOT NULL, thekey VARCHAR(255) NOT NULL, thevalue TEXT, PRIMARY KEY (name, thekey));
