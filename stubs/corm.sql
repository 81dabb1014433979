-- Stand-in for the CORM registry of data sources (jdbc/corm), an outside system:
-- only the table that CormInfo reads, with the access points of the provider stand-in (stubs/provider.py).
CREATE SCHEMA IF NOT EXISTS registry;

CREATE TABLE IF NOT EXISTS registry.datasource (
	access_point varchar(1024) PRIMARY KEY,
	uddi_binding_key varchar(255) NOT NULL
);

INSERT INTO registry.datasource VALUES
	('http://127.0.0.1:8091/biocase/pywrapper.cgi?dsa=feedback', 'uddi-biocase-stand-in'),
	('http://127.0.0.1:8091/digir/DiGIR.php', 'uddi-digir-stand-in')
	ON CONFLICT DO NOTHING;
