-- The cities database that the geo stand-in (stubs/java/stubs/StandIns.java) serves, in the schema
-- that databases.AutoCompleteDatabase queries: a few cities with their names in Russian and
-- English, coordinates in degrees and Olson time zones.
CREATE TABLE cities (id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, timezone TEXT, country_code TEXT, viewcount INTEGER);
CREATE TABLE cities_names (city_id INTEGER, lang TEXT, name TEXT, administrative_area_level_1 TEXT);
CREATE TABLE countries (code TEXT, lang TEXT, name TEXT);
INSERT INTO cities VALUES
(1, 55.7558, 37.6173, 'Europe/Moscow', 'RU', 1000),
(2, 59.9343, 30.3351, 'Europe/Moscow', 'RU', 900),
(3, 55.0084, 82.9357, 'Asia/Novosibirsk', 'RU', 500),
(4, 56.8389, 60.6057, 'Asia/Yekaterinburg', 'RU', 450),
(5, 43.1332, 131.9113, 'Asia/Vladivostok', 'RU', 300),
(6, 68.9585, 33.0827, 'Europe/Moscow', 'RU', 200),
(7, 54.6269, 39.6916, 'Europe/Moscow', 'RU', 150),
(8, 39.9042, 116.4074, 'Asia/Shanghai', 'CN', 800),
(9, 51.5074, -0.1278, 'Europe/London', 'GB', 700),
(10, 40.7128, -74.0060, 'America/New_York', 'US', 600);
INSERT INTO cities_names VALUES
(1, 'ru', 'Москва', 'Москва'), (1, 'en', 'Moscow', 'Moscow'),
(2, 'ru', 'Санкт-Петербург', 'Санкт-Петербург'), (2, 'en', 'Saint Petersburg', 'Saint Petersburg'),
(3, 'ru', 'Новосибирск', 'Новосибирская область'), (3, 'en', 'Novosibirsk', 'Novosibirsk Oblast'),
(4, 'ru', 'Екатеринбург', 'Свердловская область'), (4, 'en', 'Yekaterinburg', 'Sverdlovsk Oblast'),
(5, 'ru', 'Владивосток', 'Приморский край'), (5, 'en', 'Vladivostok', 'Primorsky Krai'),
(6, 'ru', 'Мурманск', 'Мурманская область'), (6, 'en', 'Murmansk', 'Murmansk Oblast'),
(7, 'ru', 'Рязань', 'Рязанская область'), (7, 'en', 'Ryazan', 'Ryazan Oblast'),
(8, 'ru', 'Пекин', 'Пекин'), (8, 'en', 'Beijing', 'Beijing'),
(9, 'ru', 'Лондон', 'Англия'), (9, 'en', 'London', 'England'),
(10, 'ru', 'Нью-Йорк', 'Нью-Йорк'), (10, 'en', 'New York', 'New York');
INSERT INTO countries VALUES
('RU', 'ru', 'Россия'), ('RU', 'en', 'Russia'), ('CN', 'ru', 'Китай'), ('CN', 'en', 'China'),
('GB', 'ru', 'Великобритания'), ('GB', 'en', 'United Kingdom'), ('US', 'ru', 'США'), ('US', 'en', 'United States');
