-- Clear Sky database setup: the role clearsky (its password is clearsky, the program's
-- data.password setting), a database and the schema clearsky in it.
-- Run as the postgres user; safe to run twice:
--   psql < clearsky.sql                          (the program's database, clearsky)
--   psql -v dbname=clearsky_test < clearsky.sql  (the tests' own database)
\if :{?dbname}
\else
\set dbname clearsky
\endif

SELECT 'CREATE ROLE clearsky LOGIN PASSWORD ''clearsky'''
WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'clearsky')\gexec

SELECT format('CREATE DATABASE %I OWNER clearsky', :'dbname')
WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'dbname')\gexec

\connect :dbname
CREATE SCHEMA IF NOT EXISTS clearsky AUTHORIZATION clearsky;
