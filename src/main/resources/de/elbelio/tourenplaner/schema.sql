-- Datenbankschema des Tourenplaners (Admin-Modus, Werkzeuge in tools/), laeuft auf MariaDB und Derby.
-- Regionslisten (Region, region, Land) sind IDs, jede zwischen zwei Semikolons, disabled ist '1' fuer
-- abgeschaltete Eintraege. Jede Anweisung endet mit einem Semikolon, Kommentare enthalten keines.

CREATE TABLE Laender (
    ID VARCHAR(10) NOT NULL PRIMARY KEY,
    Name VARCHAR(255),
    disabled VARCHAR(1)
);

CREATE TABLE Regionen (
    ID BIGINT NOT NULL PRIMARY KEY,
    Region VARCHAR(255),
    Land VARCHAR(255),
    boundary LONG VARCHAR,
    NamePosition VARCHAR(255),
    showTextLimit BIGINT,
    quaeldichid BIGINT,
    Deaktiviert INTEGER DEFAULT 0,
    disabled VARCHAR(1)
);

CREATE TABLE Paesse (
    PassID INTEGER NOT NULL PRIMARY KEY,
    ReferenceID INTEGER,
    Passname VARCHAR(255),
    AlternativeNames VARCHAR(1000),
    Longitude DOUBLE,
    Latitude DOUBLE,
    Hoehe INTEGER,
    Size INTEGER,
    Bilder INTEGER,
    Region VARCHAR(1000),
    disabled VARCHAR(1)
);

CREATE TABLE Orte (
    OrtsID INTEGER NOT NULL PRIMARY KEY,
    Ortsname VARCHAR(255),
    AlternativeNames VARCHAR(1000),
    Longitude DOUBLE,
    Latitude DOUBLE,
    Hoehe INTEGER,
    Size INTEGER,
    Region VARCHAR(1000),
    disabled VARCHAR(1)
);

CREATE TABLE Wege (
    ID INTEGER NOT NULL PRIMARY KEY,
    Name VARCHAR(255),
    StartID INTEGER,
    EndID INTEGER,
    Stuetzpunkte LONG VARCHAR,
    StuetzpunkteReduziert LONG VARCHAR,
    Laenge DOUBLE,
    LaengeGeschaetzt DOUBLE,
    Priority INTEGER,
    State INTEGER,
    Created INTEGER,
    Author VARCHAR(50),
    Oneway INTEGER DEFAULT 0,
    Forbidden INTEGER DEFAULT 0,
    Ferry INTEGER DEFAULT 0,
    Cobblestone INTEGER DEFAULT 0,
    ExcludeFromRouting INTEGER DEFAULT 0,
    HoeheQuelle VARCHAR(20),
    SplitInto VARCHAR(255),
    Region VARCHAR(1000)
);

CREATE TABLE Facilities (
    ID INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    type VARCHAR(1),
    city VARCHAR(255),
    description VARCHAR(2000),
    url VARCHAR(500),
    longitude DOUBLE,
    latitude DOUBLE,
    land VARCHAR(255),
    region VARCHAR(1000),
    disabled VARCHAR(1)
);

CREATE TABLE Locations (
    LocationID BIGINT NOT NULL PRIMARY KEY,
    Name VARCHAR(255),
    Typ VARCHAR(50),
    Typ_intern INTEGER,
    OrtsID BIGINT,
    PassID BIGINT,
    CountryID VARCHAR(50),
    RegionID VARCHAR(50),
    boundary LONG VARCHAR
);

CREATE TABLE OrtRegion (
    OrtID INTEGER NOT NULL,
    RegionID INTEGER NOT NULL
);

CREATE TABLE WegRegion (
    WegID INTEGER NOT NULL,
    RegionID INTEGER NOT NULL
);

CREATE TABLE Lakes (
    ID BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    coordinates LONG VARCHAR,
    showborder INTEGER,
    disabled VARCHAR(1)
);

CREATE TABLE River (
    ID BIGINT NOT NULL PRIMARY KEY,
    coordinates LONG VARCHAR
);

CREATE TABLE Borders (
    ID BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    coordinates LONG VARCHAR,
    disabled VARCHAR(1)
);

CREATE TABLE RegionBorders (
    ID BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    coordinates LONG VARCHAR
);

CREATE TABLE LandmarkReplacements (
    oldID BIGINT NOT NULL,
    newID BIGINT NOT NULL,
    Author VARCHAR(50),
    Bemerkung VARCHAR(1000),
    Datum VARCHAR(30),
    disabled VARCHAR(1)
);

CREATE TABLE Version (
    VersionID INTEGER NOT NULL PRIMARY KEY,
    Datum VARCHAR(30)
);

CREATE TABLE ForceFileUpdate (
    ID INTEGER,
    Filename VARCHAR(255),
    RandomText VARCHAR(255)
);

CREATE TABLE Author (
    ID VARCHAR(50) NOT NULL PRIMARY KEY,
    Name VARCHAR(255),
    qdID VARCHAR(50),
    MitHoehen VARCHAR(1)
);

CREATE TABLE FeedbackInfos (
    Type VARCHAR(20),
    Subtype VARCHAR(50),
    ObjektID INTEGER,
    ValueString VARCHAR(2000),
    ValueLong INTEGER,
    ValueDouble DOUBLE,
    DateSent VARCHAR(50),
    DateReceived VARCHAR(30),
    Author INTEGER,
    CommentAuthor VARCHAR(2000),
    State VARCHAR(1)
);

CREATE TABLE anfahrt (
    pass_id INTEGER NOT NULL,
    anfahrt_id INTEGER NOT NULL,
    length DOUBLE,
    ll_x DOUBLE,
    ll_y DOUBLE,
    ur_x DOUBLE,
    ur_y DOUBLE,
    start_x DOUBLE,
    start_y DOUBLE,
    end_x DOUBLE,
    end_y DOUBLE,
    sqz DOUBLE,
    qdhaerte DOUBLE,
    checksum BIGINT,
    mithoehen DOUBLE,
    maxgradient DOUBLE,
    start_id INTEGER,
    end_id INTEGER,
    lastupdate VARCHAR(30),
    PRIMARY KEY (pass_id, anfahrt_id)
);

CREATE TABLE anfahrt_author (
    anfahrt_id INTEGER NOT NULL,
    author VARCHAR(255),
    length DOUBLE,
    percent DOUBLE
);

CREATE TABLE REVERSEPATHS (
    ID INTEGER NOT NULL PRIMARY KEY,
    PATH LONG VARCHAR,
    PATHREVERSED LONG VARCHAR
);
