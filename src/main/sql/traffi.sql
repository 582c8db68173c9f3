-- The camera / POI / advert database that the app ships zipped in src/main/assets/traffi.zip
-- (DbConnector copies it to traffi.jpg) and that the backend hands out as an update.
-- Built by build-db.sh next to this file; the backend stand-in builds its own, newer copy from
-- the same text. Column names and types follow the queries and cursor reads of
-- TraffiDbConnector, PoiDbConnector, AdvertsDbConnector and SettingsDbConnector.
-- Data: a small set around Budapest (47.49, 19.04).

PRAGMA user_version = 7; -- Config.DB_VERSION

BEGIN TRANSACTION;

-- Cameras. startdate/enddate are 'yyyy-MM-dd HH:mm:ss' (TraffiHelper.isTraffiInTime reads them
-- by position); fix and hugo cameras are always valid. fix=1 -> FIX, fix=1 + hugo=1 -> HUGO,
-- fix=0 + fromuser=0 -> POLICE, fix=0 + fromuser=1 -> USER_REPORT.
CREATE TABLE traffis (
    id INTEGER PRIMARY KEY,
    title TEXT,
    descr TEXT,
    location TEXT,
    lat REAL,
    lng REAL,
    startdate TEXT,
    enddate TEXT,
    fix INTEGER,
    fromuser INTEGER,
    hugo INTEGER
);

INSERT INTO traffis (id, title, descr, location, lat, lng, startdate, enddate, fix, fromuser, hugo) VALUES
    (1, 'Budapest, Váci út 80', 'Fix traffipax, 50 km/h', 'Budapest XIII.', 47.5307, 19.0676, '2024-01-01 00:00:00', '2040-01-01 00:00:00', 1, 0, 0),
    (2, 'Budapest, Üllői út 200', 'Fix traffipax, 60 km/h', 'Budapest XIX.', 47.4607, 19.1540, '2024-01-01 00:00:00', '2040-01-01 00:00:00', 1, 0, 0),
    (3, 'Budapest, Hungária körút', 'Hugo kamera, 70 km/h', 'Budapest XIV.', 47.5003, 19.0951, '2024-01-01 00:00:00', '2040-01-01 00:00:00', 1, 0, 1),
    (4, 'Budapest, Andrássy út', 'Rendőri ellenőrzés', 'Budapest VI.', 47.5068, 19.0637, '2024-01-01 06:00:00', '2040-01-01 22:00:00', 0, 0, 0),
    (5, 'Budapest, Margit híd', 'Felhasználói bejelentés', 'Budapest II.', 47.5143, 19.0465, '2024-01-01 06:00:00', '2040-01-01 22:00:00', 0, 1, 0),
    (6, 'Budapest, Bartók Béla út', 'Lejárt rendőri ellenőrzés', 'Budapest XI.', 47.4781, 19.0470, '2020-01-01 06:00:00', '2020-01-01 22:00:00', 0, 0, 0);

-- Report types: row order is the order of Config.traffiActiveTimes, indexed by report type - 1
-- (1 traffi, 2 KPM). activeTime is a duration 'HH:mm:ss'.
CREATE TABLE userreporttype (
    id INTEGER PRIMARY KEY,
    activeTime TEXT
);

INSERT INTO userreporttype (id, activeTime) VALUES
    (1, '02:00:00'),
    (2, '01:00:00');

-- POI categories, two levels deep under the top category (parentId 0). Category 1 lists the POIs
-- of its subcategories together (showsCumulative).
CREATE TABLE poicategories (
    id INTEGER PRIMARY KEY,
    categoryname TEXT,
    categorydesc TEXT,
    pictogram TEXT,
    parentId INTEGER,
    color TEXT,
    categoryOrder INTEGER,
    showsCumulative INTEGER
);

INSERT INTO poicategories (id, categoryname, categorydesc, pictogram, parentId, color, categoryOrder, showsCumulative) VALUES
    (1, 'Tankolás', 'Benzinkutak és töltőállomások', 'cat_fuel.png', 0, '#E65100', 1, 1),
    (2, 'Szerviz', 'Autószervizek', 'cat_service.png', 0, '#1565C0', 2, 0),
    (3, 'Benzinkút', 'Üzemanyag', 'cat_petrol.png', 1, '#EF6C00', 1, 0),
    (4, 'Elektromos töltő', 'Elektromos autók töltése', 'cat_charger.png', 1, '#2E7D32', 2, 0),
    (5, 'Autómosó', 'Kézi és gépi mosás', 'cat_wash.png', 2, '#0277BD', 1, 0),
    (6, 'Gumiszerviz', 'Gumicsere, centírozás', 'cat_tyre.png', 2, '#424242', 2, 0);

CREATE TABLE pois (
    id INTEGER PRIMARY KEY,
    categoryId INTEGER,
    poiName TEXT,
    poiDesc TEXT,
    lat REAL,
    lng REAL,
    pictogram TEXT,
    phone TEXT,
    website TEXT,
    showOnMap INTEGER
);

INSERT INTO pois (id, categoryId, poiName, poiDesc, lat, lng, pictogram, phone, website, showOnMap) VALUES
    (1, 3, 'Benzinkút Váci út', 'Nyitva 0-24', 47.5290, 19.0690, 'poi_petrol.png', '+36 1 000 0001', 'https://www.example.com/petrol/1', 1),
    (2, 3, 'Benzinkút Könyves Kálmán körút', 'Nyitva 6-22', 47.4830, 19.0930, 'poi_petrol.png', '+36 1 000 0002', 'https://www.example.com/petrol/2', 1),
    (3, 4, 'Töltőpont Széll Kálmán tér', '2 db 22 kW-os töltő', 47.5075, 19.0260, 'poi_charger.png', '+36 1 000 0003', 'https://www.example.com/charge/3', 1),
    (4, 4, 'Töltőpont Kálvin tér', '1 db 50 kW-os töltő', 47.4895, 19.0615, 'poi_charger.png', '+36 1 000 0004', 'https://www.example.com/charge/4', 0),
    (5, 5, 'Autómosó Hungária körút', 'Kézi mosás', 47.5010, 19.0975, 'poi_wash.png', '+36 1 000 0005', 'https://www.example.com/wash/5', 1),
    (6, 6, 'Gumiszerviz Üllői út', 'Gumicsere bejelentkezéssel', 47.4650, 19.1480, 'poi_tyre.png', '+36 1 000 0006', 'https://www.example.com/tyre/6', 1),
    (7, 2, 'Autószerviz Lehel utca', 'Általános javítás', 47.5230, 19.0670, 'poi_service.png', '+36 1 000 0007', 'https://www.example.com/service/7', 1);

-- Adverts. ads holds the creative and its validity window (epoch seconds, start inclusive, end
-- exclusive); adType 1 marks the start screen advert, 0 the others. ads_spots places an advert
-- (only android=1 rows are read): type 1 traffi list at "row", 2 POI list of categoryId (0 = top
-- list) at "row", 3 distance spot (lat, lng, distance m, timeout min, appearTime s), 4 traffi
-- list inside a polygon (JSON list of "lat,lng"). The start screen advert's imageUrl holds only the image name here; build-db.sh
-- (and the backend stand-in) put the backend's pictogram address from
-- src/main/res/values/config.xml in front of it.
CREATE TABLE ads (
    id INTEGER PRIMARY KEY,
    adType INTEGER,
    title TEXT,
    startdate INTEGER,
    enddate INTEGER,
    code TEXT,
    baseUrl TEXT,
    height INTEGER,
    imageUrl TEXT,
    displayTime INTEGER,
    backgroundColor TEXT,
    website TEXT,
    phone TEXT,
    icon TEXT,
    mapTitle TEXT,
    description TEXT
);

INSERT INTO ads (id, adType, title, startdate, enddate, code, baseUrl, height, imageUrl, displayTime, backgroundColor, website, phone, icon, mapTitle, description) VALUES
    (1, 0, 'Gumicsere akció', 1704067200, 2208988800,
        '<div style="background:#FFC107;height:50px;line-height:50px;text-align:center;font-family:sans-serif"><a href="https://www.example.com/tyre">Gumicsere -10%</a></div>',
        'https://www.example.com/', 50, NULL, 0, NULL, 'https://www.example.com/tyre', '+36 1 000 0006', NULL, NULL, NULL),
    (2, 0, 'Üzemanyag kedvezmény', 1704067200, 2208988800,
        '<div style="background:#FF7043;height:50px;line-height:50px;text-align:center;font-family:sans-serif"><a href="https://www.example.com/petrol">5 Ft/l kedvezmény</a></div>',
        'https://www.example.com/', 50, NULL, 0, NULL, 'https://www.example.com/petrol', '+36 1 000 0001', NULL, NULL, NULL),
    (3, 0, 'Kávézó a Hősök terénél', 1704067200, 2208988800,
        '<div style="background:#6D4C41;color:#FFFFFF;height:50px;line-height:50px;text-align:center;font-family:sans-serif">Friss kávé 200 m-re</div>',
        'https://www.example.com/', 50, NULL, 0, NULL, 'https://www.example.com/coffee', '+36 1 000 0008', 'advert_coffee.png', 'Kávézó', 'Nyitva 7-20'),
    (4, 0, 'Belvárosi parkolóház', 1704067200, 2208988800,
        '<div style="background:#283593;color:#FFFFFF;height:50px;line-height:50px;text-align:center;font-family:sans-serif">Parkolás a belvárosban</div>',
        'https://www.example.com/', 50, NULL, 0, NULL, 'https://www.example.com/parking', '+36 1 000 0009', NULL, NULL, NULL),
    (5, 1, 'Nyitókép', 1704067200, 2208988800, NULL, NULL, 0, 'splash.png', 3, '#1A237E', NULL, NULL, NULL, NULL, NULL);

CREATE TABLE ads_spots (
    id INTEGER PRIMARY KEY,
    adId INTEGER,
    android INTEGER,
    type INTEGER,
    "row" INTEGER,
    categoryId INTEGER,
    lat REAL,
    lng REAL,
    distance INTEGER,
    timeout INTEGER,
    appearTime INTEGER,
    isSubmenu INTEGER,
    polygon TEXT,
    nkh INTEGER
);

INSERT INTO ads_spots (id, adId, android, type, "row", categoryId, lat, lng, distance, timeout, appearTime, isSubmenu, polygon, nkh) VALUES
    (1, 1, 1, 1, 3, 0, 0, 0, 0, 0, 0, 0, NULL, 0),
    (2, 2, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, NULL, 0),
    (3, 3, 1, 3, 0, 0, 47.5150, 19.0778, 300, 60, 10, 0, NULL, 0),
    (4, 4, 1, 4, 2, 0, 0, 0, 0, 0, 0, 0, '["47.5200,19.0300","47.5200,19.0800","47.4850,19.0800","47.4850,19.0300"]', 0);

-- Key/value settings read by SettingsDbConnector. Periods are 'HH:mm:ss'; DBGenerationTime is
-- epoch seconds (sent back as lastSyncTime). ReportSystemChecksum is the lowercase MD5 hex of
-- ReportSystemEnabled + WSReportPeriod + WSSendReportPeriod + "gangster", here of
-- "100:01:0000:05:00gangster".
CREATE TABLE settings (
    setting TEXT,
    value TEXT
);

INSERT INTO settings (setting, value) VALUES
    ('infoTextHu', '<h2>Információ</h2><p>Az adatbázis Budapest környéki fix traffipaxokat, Hugo kamerákat, rendőri ellenőrzéseket és felhasználói bejelentéseket tartalmaz.</p>'),
    ('infoTextDe', '<h2>Information</h2><p>Die Datenbank enthält feste Radarfallen, Hugo-Kameras, Polizeikontrollen und Meldungen der Nutzer rund um Budapest.</p>'),
    ('infoTextEn', '<h2>Information</h2><p>The database holds fixed speed cameras, Hugo cameras, police checks and user reports around Budapest.</p>'),
    ('WSReportPeriod', '00:01:00'),
    ('WSSendReportPeriod', '00:05:00'),
    ('DBGenerationTime', '1735689600'),
    ('AdSwitchEnabled', '1'),
    ('splashAdOBBEnabled', '1'),
    ('ReportSystemEnabled', '1'),
    ('ReportSystemChecksum', 'e81a7491b97e24c338f90580dd1b6b1b'),
    ('AdFacebookListenURL', 'https://m.facebook.com/example'),
    ('AdFacebookOpenURL', 'https://www.facebook.com/example');

COMMIT;
