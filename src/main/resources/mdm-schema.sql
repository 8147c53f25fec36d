-- Tables and columns of the MDM database that the programs of this project read and write
-- (MariaDB/MySQL dialect; run the server with lower_case_table_names=1).

CREATE TABLE mdm_system (
    ParamId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ParamKey VARCHAR(255) NOT NULL,
    Value LONGTEXT NULL
);

CREATE TABLE customer (
    CustomerID INT NOT NULL PRIMARY KEY,
    Name VARCHAR(255) NOT NULL
);

CREATE TABLE customerproperty (
    CustomerID INT NOT NULL,
    PropertyKey VARCHAR(255) NOT NULL,
    Value LONGTEXT NULL,
    InsertDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    Tan INT NOT NULL DEFAULT 0
);

CREATE TABLE compliancecriteriaset (
    ComplianceCriteriaSetID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CustomerID INT NOT NULL,
    Name VARCHAR(255) NOT NULL,
    Description VARCHAR(1024) NULL,
    AndroidEnabled INT NOT NULL DEFAULT 0,
    BlackBerryEnabled INT NOT NULL DEFAULT 0,
    iOSEnabled INT NOT NULL DEFAULT 0,
    SymbianEnabled INT NOT NULL DEFAULT 0,
    WinMobileEnabled INT NOT NULL DEFAULT 0
);

CREATE TABLE devicegroup (
    DeviceGroupID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CustomerID INT NOT NULL,
    Name VARCHAR(255) NOT NULL,
    Description VARCHAR(1024) NULL,
    ComplianceCriteriaSetCorporateID INT NULL,
    ComplianceCriteriaSetEmployeeID INT NULL
);

CREATE TABLE os (
    OSID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(255) NOT NULL,
    Platform VARCHAR(64) NOT NULL,
    Version VARCHAR(64) NULL,
    InsertDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    Tan INT NOT NULL DEFAULT 0
);

CREATE TABLE device (
    DeviceID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    OSID INT NULL,
    Managed INT NOT NULL DEFAULT 0,
    InsertDate DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);

CREATE TABLE deviceproperty (
    DeviceID INT NOT NULL,
    PropertyKey VARCHAR(255) NOT NULL,
    Value LONGTEXT NULL,
    InsertDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    Tan INT NOT NULL DEFAULT 0,
    Type VARCHAR(32) NULL
);

CREATE TABLE devicetemplate (
    DeviceTemplateID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    OSID INT NULL
);

CREATE TABLE rcsmanagedobject (
    RCSObjectID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CustomerID INT NOT NULL,
    InternalName VARCHAR(255) NULL,
    InternalVersion VARCHAR(64) NULL,
    Name VARCHAR(255) NULL,
    Version VARCHAR(64) NULL,
    RCSObjectType VARCHAR(64) NOT NULL,
    Invisible INT NOT NULL DEFAULT 0,
    BaseRCSObjectID INT NULL,
    PrevRCSObjectID INT NULL,
    Description VARCHAR(1024) NULL
);

CREATE TABLE rcsobjectosrel (
    RCSObjectID INT NOT NULL,
    OSID INT NOT NULL,
    InsertDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    Tan INT NOT NULL DEFAULT 0
);

CREATE TABLE rcsobjectcustomerrel (
    RCSObjectID INT NOT NULL,
    CustomerID INT NOT NULL
);

CREATE TABLE rcsmanagedobjectproperty (
    RCSObjectID INT NOT NULL,
    PropertyKey VARCHAR(255) NOT NULL,
    Value LONGTEXT NULL
);

CREATE TABLE file (
    RCSObjectID INT NOT NULL,
    File LONGTEXT NULL,
    Size INT NULL,
    MimeType VARCHAR(255) NULL
);

CREATE TABLE backupconfig (
    ForeignID INT NOT NULL,
    Value LONGTEXT NULL
);

CREATE TABLE winmobileprofile (
    ForeignID INT NOT NULL,
    Value LONGTEXT NULL
);

CREATE TABLE winmobileprofiletemplate (
    ForeignID INT NOT NULL,
    Value LONGTEXT NULL
);

CREATE TABLE taskbundletask (
    TaskBundleTaskID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ForeignID INT NOT NULL,
    Name VARCHAR(255) NULL,
    Position INT NULL,
    PredecessorCondition VARCHAR(255) NULL,
    WizardType VARCHAR(255) NULL,
    RCSObjectID INT NULL,
    Enforce INT NULL,
    TransitionID INT NULL
);

CREATE TABLE taskbundletaskproperty (
    TaskBundleTaskPropertyID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TaskBundleTaskID INT NOT NULL,
    PropertyKey VARCHAR(255) NOT NULL,
    Value LONGTEXT NULL
);

CREATE TABLE clientcommand (
    CommandID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Position INT NULL,
    Type INT NULL,
    ForeignID INT NOT NULL,
    Name VARCHAR(255) NULL
);

CREATE TABLE clientcommandparameter (
    CommandID INT NOT NULL,
    Position INT NULL,
    Name VARCHAR(255) NULL,
    TextValue LONGTEXT NULL,
    NumericValue INT NULL
);

CREATE TABLE servercommand (
    CommandID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Position INT NULL,
    Type INT NULL,
    ForeignID INT NOT NULL,
    Name VARCHAR(255) NULL
);

CREATE TABLE servercommandparameter (
    CommandID INT NOT NULL,
    Position INT NULL,
    Name VARCHAR(255) NULL,
    TextValue LONGTEXT NULL,
    NumericValue INT NULL
);
