-- Tables that only the stand-ins of the MDM server use (stubs/java/com/smartphone_solutions):
-- failed-login entries written by the SSP login module, and the rights of the "SSP USER" role.
CREATE TABLE failedlogin (
    FailedLoginID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CustomerName VARCHAR(255) NOT NULL,
    UserName VARCHAR(255) NOT NULL,
    Application VARCHAR(64) NULL,
    Reason INT NOT NULL,
    Detail VARCHAR(1024) NULL,
    InsertDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE roleright (
    RoleName VARCHAR(64) NOT NULL,
    RightName VARCHAR(255) NOT NULL
);
