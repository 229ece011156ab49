-- The raw resource "seasons" that mingli.database.SeasonsDatabase reads: the solar terms, Beijing
-- wall time, with _id rising with from_ts.
.read src/main/sql/solar_terms.sql
CREATE TABLE seasons (_id INTEGER PRIMARY KEY, from_ts TEXT NOT NULL);
INSERT INTO seasons (from_ts) SELECT ts FROM solar_terms ORDER BY ts;
DROP TABLE solar_terms;
