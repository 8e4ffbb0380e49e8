-- Sample centre data for the start command and the tests.
INSERT INTO state VALUES ('25', 'Lagos'), ('31', 'Oyo');
INSERT INTO CustodianPoint VALUES ('1', 'Ikeja Custodian Point'), ('2', 'Ibadan Custodian Point');
INSERT INTO Centre VALUES ('101', 'Ikeja Grammar School', '2510101', '1'),
  ('102', 'Agege High School', '2510102', '1'), ('201', 'Ibadan Boys High School', '3110101', '2');
INSERT INTO subjects VALUES ('101', 'English Language'), ('102', 'Mathematics'), ('103', 'Biology');
INSERT INTO Paper VALUES ('1011', 'English Language 1', 'Objective', '101'),
  ('1012', 'English Language 2', 'Essay', '101'), ('1021', 'Mathematics 1', 'Objective', '102'),
  ('1031', 'Biology 1', 'Objective', '103');
INSERT INTO offence VALUES ('1', 'Impersonation'), ('2', 'Foreign material'), ('3', 'Collusion');
INSERT INTO Settings VALUES (566, 1, 2026);
INSERT INTO Candidates (Id, Candid, Name, ExamNum, Gender, Dob, Subject1, Subject2, CentreID) VALUES
  ('1', '5001', 'Adaeze Okafor', '2510101001', 'Female', '2009-03-14', '101', '102', 101),
  ('2', '5002', 'Tunde Bakare', '2510101002', 'Male', '2008-11-02', '101 ', '103', 101),
  ('3', '5003', 'Ngozi Eze', '2510101003', 'Female', '2009-07-21', '102', NULL, 101),
  ('4', '5004', 'Musa Bello', '2510102001', 'Male', '2008-05-30', '101', '102', 102);
INSERT INTO LastSynchDate VALUES ('2026-01-05 09:30:12');
INSERT INTO DeviceTracker VALUES ('356938035643809', 1, 1, '2026-01-05 09:30:12:045',
  '2026-01-05 09:30:12:045', '001', '2.0.2', 'FP0001', '0.0.0.2');
