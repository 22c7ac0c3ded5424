-- Sample curricula: build politecnica24.db with  sqlite3 politecnica24.db < politecnica24.sql
-- prerrequisite: class1_id is the class required first, class2_id the class that requires it.
CREATE TABLE career (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, code TEXT NOT NULL);
CREATE TABLE class (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, career_id INTEGER NOT NULL,
    credits INTEGER NOT NULL, credits_percentage_required REAL NOT NULL DEFAULT 0,
    semester INTEGER NOT NULL);
CREATE TABLE prerrequisite (_id INTEGER PRIMARY KEY, class1_id INTEGER NOT NULL,
    class2_id INTEGER NOT NULL);

INSERT INTO career VALUES (1, 'Ingeniería en Informática', 'IIN');
INSERT INTO career VALUES (2, 'Licenciatura en Ciencias Informáticas', 'LCIK');

INSERT INTO class VALUES (1, 'Álgebra', 1, 6, 0, 1);
INSERT INTO class VALUES (2, 'Cálculo I', 1, 6, 0, 1);
INSERT INTO class VALUES (3, 'Física I', 1, 5, 0, 1);
INSERT INTO class VALUES (4, 'Cálculo II', 1, 6, 0, 2);
INSERT INTO class VALUES (5, 'Programación I', 1, 5, 0, 2);
INSERT INTO class VALUES (6, 'Estructura de Datos', 1, 5, 0, 3);
INSERT INTO class VALUES (7, 'Electiva I', 1, 4, 0.2, 3);
INSERT INTO class VALUES (8, 'Introducción a la Informática', 2, 4, 0, 1);
INSERT INTO class VALUES (9, 'Matemática Discreta', 2, 5, 0, 1);
INSERT INTO class VALUES (10, 'Base de Datos I', 2, 5, 0, 2);
INSERT INTO class VALUES (11, 'Ingeniería de Software', 2, 5, 0, 3);

INSERT INTO prerrequisite VALUES (1, 2, 4);
INSERT INTO prerrequisite VALUES (2, 5, 6);
INSERT INTO prerrequisite VALUES (3, 8, 10);
INSERT INTO prerrequisite VALUES (4, 10, 11);
