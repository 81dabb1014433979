-- Tables and id functions of the feedback database (jdbc/feedback).
CREATE TABLE IF NOT EXISTS user_registry (
	user_id integer PRIMARY KEY,
	name varchar(255),
	password varchar(255),
	email varchar(255)
);

CREATE TABLE IF NOT EXISTS annotation (
	annotation_id integer PRIMARY KEY,
	user_fk integer REFERENCES user_registry (user_id),
	annotation_date timestamp,
	notes text,
	orig_revision bigint,
	this_revision bigint,
	service_url varchar(1024),
	uddi_key varchar(255),
	inst_id varchar(255),
	coll_id varchar(255),
	unit_id varchar(255),
	filename varchar(1024),
	format varchar(255)
);

CREATE OR REPLACE FUNCTION newuserid() RETURNS integer AS
	'SELECT coalesce(max(user_id), 0) + 1 FROM user_registry' LANGUAGE sql;

CREATE OR REPLACE FUNCTION newannotationid() RETURNS integer AS
	'SELECT coalesce(max(annotation_id), 0) + 1 FROM annotation' LANGUAGE sql;
