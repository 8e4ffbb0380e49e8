-- Schema of DradeTixApp/Databases/StudentPassport/<centre id>.db3, a centre's passport photos
-- keyed by the candidates' Candid.
CREATE TABLE CandidatePix (id INTEGER, Pix BLOB);
