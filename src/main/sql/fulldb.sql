-- Schema of DradeTixApp/Databases/fulldb.db3, the centre's database that is provisioned onto the
-- device; the app reads and writes it but never creates it. Names are spelt as the code reads them.
CREATE TABLE state (Id TEXT, State TEXT);
CREATE TABLE CustodianPoint (ID TEXT, Name TEXT);
CREATE TABLE Centre (Id TEXT, Center TEXT, CentreCode TEXT, CustodianPointId TEXT);
CREATE TABLE subjects (SubjectCode TEXT, Subject TEXT);
CREATE TABLE Paper (PaperCode TEXT, PaperName TEXT, PaperType TEXT, SubjectCode TEXT);
CREATE TABLE offence (code TEXT, name TEXT);
CREATE TABLE Settings (CountryID INTEGER, ExamType INTEGER, ExamYear INTEGER);
CREATE TABLE Candidates (Id TEXT, Candid TEXT, Name TEXT, ExamNum TEXT, Gender TEXT, Dob TEXT,
  Subject1 TEXT, Subject2 TEXT, Subject3 TEXT, Subject4 TEXT, Subject5 TEXT, Subject6 TEXT,
  Subject7 TEXT, Subject8 TEXT, Subject9 TEXT, Passport TEXT, CentreID INTEGER,
  LeftfingerPrint BLOB, RightfingerPrint BLOB);
CREATE TABLE AttendanceRecord (Id INTEGER, ExamNo TEXT, CandidateName TEXT, SubjectCode TEXT,
  PaperCode TEXT, ExamYear TEXT, DateTime TEXT, CountryId TEXT, ExamType TEXT,
  SynchStatus INTEGER, SynchDate TEXT);
CREATE TABLE LastSynchDate (SyncDate TEXT);
CREATE TABLE MalpracticeRecord (Id INTEGER, ExamNo TEXT, CandidateName TEXT, SubjectCode TEXT,
  PaperCode TEXT, ExamYear TEXT, OffenceCode TEXT, OffenceDetails TEXT, DateTime TEXT,
  CountryId TEXT, ExamType TEXT, SynchStatus INTEGER, SynchDate TEXT);
CREATE TABLE MalpracticeImages (Id INTEGER, MalpracticeId INTEGER, Filename TEXT,
  SynchStatus INTEGER, SynchDate TEXT);
CREATE TABLE DeviceTracker (DeviceId TEXT, IsDbAvail INTEGER, IsAppInstalled INTEGER,
  AppInstalledDate TEXT, DbAvailDate TEXT, Client TEXT, Version TEXT, SerialNumber TEXT,
  DbVersion TEXT);
-- Read through rowid, so neither has an INTEGER PRIMARY KEY.
CREATE TABLE Attendance (Stateid TEXT, SubjectCode TEXT, ExamNumber TEXT, PaperCode TEXT,
  IsSubjectRegistered TEXT, CentreCode TEXT, Logdate TEXT, IsServerSynched INTEGER);
CREATE TABLE Malpractice (Examno TEXT, PaperCode TEXT, Invigilator TEXT, Detail TEXT,
  Offence TEXT, EvidencePixUrl TEXT, Centercode TEXT, IsSync INTEGER, Loggeddate TEXT);
