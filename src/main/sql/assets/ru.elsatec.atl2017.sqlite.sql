-- The lite edition's content database (ActivationManager.DB_NAME_LITE), read by
-- ru.elsatec.atp2017.content.Database. A stand-in data set for the vendor's almanac content: the
-- real solar terms and lunar months of 2017, the rule tables, short texts. Database computes the
-- pillars, officers, mansions and flying stars from these and puts each answer together from what
-- is stored once per cycle. Every "data" is plain JSON.
.read src/main/sql/solar_terms.sql

-- First days of the lunar months (Beijing), from the one before the first date the app reaches.
CREATE TABLE lunar_months (first_day TEXT PRIMARY KEY);
INSERT INTO lunar_months VALUES ('2016-11-29'),('2016-12-29'),('2017-01-28'),('2017-02-26'),('2017-03-28'),
('2017-04-26'),('2017-05-26'),('2017-06-24'),('2017-07-23'),('2017-08-22'),('2017-09-20'),('2017-10-20'),
('2017-11-18'),('2017-12-18');

-- Glyphs and their five-element phase: stems 1-10, branches 11-22, Na Yin 101-130, Qi Men stars
-- 131-139, doors 141-148, deities 151-158, centre 159.
CREATE TABLE hieroglyphs (id INTEGER PRIMARY KEY, glyph TEXT NOT NULL, element TEXT NOT NULL);
INSERT INTO hieroglyphs VALUES
(1,'甲','wood'),(2,'乙','wood'),(3,'丙','fire'),(4,'丁','fire'),(5,'戊','earth'),(6,'己','earth'),(7,'庚','metal'),
(8,'辛','metal'),(9,'壬','water'),(10,'癸','water'),(11,'子','water'),(12,'丑','earth'),(13,'寅','wood'),
(14,'卯','wood'),(15,'辰','earth'),(16,'巳','fire'),(17,'午','fire'),(18,'未','earth'),(19,'申','metal'),
(20,'酉','metal'),(21,'戌','earth'),(22,'亥','water'),
(131,'蓬','water'),(132,'任','earth'),(133,'冲','wood'),(134,'辅','wood'),(135,'英','fire'),(136,'芮','earth'),
(137,'柱','metal'),(138,'心','metal'),(139,'禽','earth'),(141,'休','water'),(142,'生','earth'),(143,'伤','wood'),
(144,'杜','wood'),(145,'景','fire'),(146,'死','earth'),(147,'惊','metal'),(148,'开','metal'),(151,'符','earth'),
(152,'蛇','fire'),(153,'阴','metal'),(154,'合','wood'),(155,'虎','metal'),(156,'武','water'),(157,'地','earth'),
(158,'天','metal'),(159,'中','earth');
-- Na Yin, one sound for each pair of pillars in sexagenary order (the fifth column of R.array.bazi_data).
INSERT INTO hieroglyphs SELECT 101 + key, value, CASE value WHEN '金' THEN 'metal' WHEN '火' THEN 'fire'
    WHEN '木' THEN 'wood' WHEN '土' THEN 'earth' ELSE 'water' END
FROM json_each('["金","火","木","土","金","火","水","土","金","木","水","土","火","木","水","金","火","木","土","金","火","水","土","金","木","水","土","火","木","水"]');

-- The rule tables of BaZiCollisions, one row per rule (ids as above).
CREATE TABLE collisions (type TEXT NOT NULL, value TEXT NOT NULL);
INSERT INTO collisions SELECT 'unused_hours', value FROM json_each('["7,1","8,2","9,3","10,4","1,5","2,6","3,7","4,8","5,9","6,10"]');
INSERT INTO collisions SELECT 'indirect_collisions', value FROM json_each('["11,17","12,18","13,19","14,20","15,21","16,22"]');
INSERT INTO collisions SELECT 'noble_man', value FROM json_each('["1,12,1,18","2,11,2,19","3,22,3,20","4,22,4,20","5,12,5,18","6,11,6,19","7,12,7,18","8,17,8,13","9,16,9,14","10,16,10,14"]');
INSERT INTO collisions SELECT 'ten_heavenly_stems', value FROM json_each('["1,13","2,14","3,16","4,17","5,16","6,17","7,19","8,20","9,22","10,11"]');
INSERT INTO collisions SELECT 'traveling_horse', value FROM json_each('["19,13","11,13","15,13","13,19","17,19","21,19","16,22","20,22","12,22","22,16","14,16","18,16"]');
-- Each of the 60 pillars against the two whose stem attacks or is attacked by its stem and whose
-- branch clashes with its branch.
WITH RECURSIVE p(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM p WHERE i < 59)
INSERT INTO collisions SELECT 'direct_collisions', printf('%d,%d,%d,%d,%d,%d', i % 10 + 1, i % 12 + 11,
    (i + 6) % 10 + 1, (i + 6) % 12 + 11, (i + 4) % 10 + 1, (i + 6) % 12 + 11) FROM p;

-- What repeats with a cycle: "officer" (1-12, the day's Jian Chu officer: activities and day
-- stars), "day_branch" (11-22: misfortunes, the day-master killer), "hour_spirit" (0-11, the
-- hour's Yellow or Black Path spirit: activities and hour star), "branch" (11-22, of the year or
-- month: its sha and their direction, an index of R.array.chi_directions).
CREATE TABLE cycles (type TEXT NOT NULL, id INTEGER NOT NULL, data TEXT NOT NULL, PRIMARY KEY (type, id));
INSERT INTO cycles VALUES
('officer',1,'{"plus":[11,2,20],"minus":[6,13,16],"stars2":[1]}'),
('officer',2,'{"plus":[12,17,1],"minus":[3,4],"stars2":[2]}'),
('officer',3,'{"plus":[1,10,19],"minus":[13,6],"stars2":[3,6]}'),
('officer',4,'{"plus":[7,22],"minus":[3,15],"stars2":[7]}'),
('officer',5,'{"plus":[3,9,14],"minus":[11,12],"stars2":[4]}'),
('officer',6,'{"plus":[15,19],"minus":[4,8],"stars2":[8]}'),
('officer',7,'{"plus":[21,12],"minus":[3,8,4],"stars2":[5]}'),
('officer',8,'{"plus":[1,18],"minus":[11,16],"stars2":[6]}'),
('officer',9,'{"plus":[3,5,8,9],"minus":[13],"stars2":[1,3]}'),
('officer',10,'{"plus":[19,15],"minus":[11,13],"stars2":[2]}'),
('officer',11,'{"plus":[8,20,4,5],"minus":[13],"stars2":[4]}'),
('officer',12,'{"plus":[16,13],"minus":[8,11],"stars2":[7]}'),
('day_branch',11,'{"misfortunes":[1],"assassin":0}'),('day_branch',12,'{"misfortunes":[],"assassin":0}'),
('day_branch',13,'{"misfortunes":[2],"assassin":0}'),('day_branch',14,'{"misfortunes":[],"assassin":0}'),
('day_branch',15,'{"misfortunes":[3],"assassin":1}'),('day_branch',16,'{"misfortunes":[],"assassin":0}'),
('day_branch',17,'{"misfortunes":[1],"assassin":0}'),('day_branch',18,'{"misfortunes":[4],"assassin":0}'),
('day_branch',19,'{"misfortunes":[2],"assassin":0}'),('day_branch',20,'{"misfortunes":[],"assassin":0}'),
('day_branch',21,'{"misfortunes":[3],"assassin":1}'),('day_branch',22,'{"misfortunes":[4],"assassin":0}'),
('hour_spirit',0,'{"plus":[11,8],"minus":[],"hour_stars":[1]}'),
('hour_spirit',1,'{"plus":[2,5],"minus":[],"hour_stars":[2]}'),
('hour_spirit',2,'{"plus":[],"minus":[10,11],"hour_stars":[3]}'),
('hour_spirit',3,'{"plus":[],"minus":[9,3],"hour_stars":[4]}'),
('hour_spirit',4,'{"plus":[19,3],"minus":[],"hour_stars":[5]}'),
('hour_spirit',5,'{"plus":[1,12],"minus":[],"hour_stars":[6]}'),
('hour_spirit',6,'{"plus":[],"minus":[11,4],"hour_stars":[7]}'),
('hour_spirit',7,'{"plus":[5,20],"minus":[],"hour_stars":[8]}'),
('hour_spirit',8,'{"plus":[],"minus":[8,12],"hour_stars":[9]}'),
('hour_spirit',9,'{"plus":[],"minus":[10],"hour_stars":[10]}'),
('hour_spirit',10,'{"plus":[2,9],"minus":[],"hour_stars":[11]}'),
('hour_spirit',11,'{"plus":[],"minus":[3,6],"hour_stars":[12]}');
-- Year and month branches: the Three Sha lie opposite the frame of the branch (water frame: south,
-- fire frame: north, metal frame: east, wood frame: west); the breaker is the clashing branch.
WITH RECURSIVE b(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM b WHERE i < 11)
INSERT INTO cycles SELECT 'branch', i + 11, json_object('chi', json_array(1, 2), 'direction', json_extract('[4,2,0,6]', '$[' || (i % 4) || ']')) FROM b;

-- Texts: "zan_chu_element" (activities), "zan_chu" (the 12 officers), "collision" (pillar pairs),
-- "chi", "star_day", "star_hour" (effect > 0 good), "misfortune", "moon_stay" (the 28 mansions),
-- "cimen" (Qi Men combinations and formations; effect 1 bad, 2 mixed, 3 good).
CREATE TABLE descriptions (type TEXT NOT NULL, id TEXT NOT NULL, data TEXT NOT NULL, PRIMARY KEY (type, id));
INSERT INTO descriptions SELECT 'zan_chu_element', key + 1, json_object('title', value) FROM json_each('["Жертвоприношения","Молитвы о счастье","Свадьба","Переезд","Вселение в дом","Земляные работы","Ремонт","Открытие дела","Договоры","Торговля","Путешествие","Лечение","Похороны","Шитьё одежды","Посадка растений","Рытьё колодца","Уборка дома","Установка кровати","Получение денег","Начало учёбы","Снос старого","Стрижка волос"]');
INSERT INTO descriptions SELECT 'zan_chu', key + 1, json_object('title', json_extract(value, '$[0]'), 'desc', json_extract(value, '$[1]')) FROM json_each('[
["Установление","День начинаний: хорош для первых шагов, плох для земляных работ."],
["Устранение","День очищения: избавляйтесь от лишнего, лечитесь."],
["Полнота","День изобилия: хорош для сбора и накопления."],
["Равновесие","Ровный день: для обычных дел и ремонта."],
["Стабильность","Устойчивый день: для договоров и свадеб."],
["Исполнение","День усилий: для посадок и сбора долгов."],
["Разрушение","День разрушения: только снос и лечение."],
["Опасность","Опасный день: действуйте осторожно."],
["Успех","День успеха: хорош почти для любых дел."],
["Сбор","День сбора урожая: получайте и храните."],
["Открытие","День открытий: для начала дела и учёбы."],
["Закрытие","День закрытия: для завершения и хранения."]]');
INSERT INTO descriptions SELECT 'collision', json_extract(value, '$[0]'), json_object('title', json_extract(value, '$[1]'), 'desc', json_extract(value, '$[2]')) FROM json_each('[
["hour_day","Столкновение часа и дня","Час противостоит дню: откладывайте важные дела."],
["hour_month","Столкновение часа и месяца","Час противостоит месяцу."],
["hour_year","Столкновение часа и года","Час противостоит году."],
["day_month","Столкновение дня и месяца","День противостоит месяцу: плохо для начинаний."],
["day_year","Столкновение дня и года","День противостоит году: плохо для важных дел."],
["month_year","Столкновение месяца и года","Месяц противостоит году."]]');
INSERT INTO descriptions VALUES
('chi','1','{"title":"Три убийцы","desc":"Не начинайте работ и не садитесь лицом в этом направлении."}'),
('chi','2','{"title":"Разрушитель","desc":"Направление, противоположное ветви: избегайте ремонта."}'),
('misfortune','1','{"title":"Четыре разрыва","desc":"Не начинайте новых дел."}'),
('misfortune','2','{"title":"Четыре разлуки","desc":"Не отправляйтесь в путь."}'),
('misfortune','3','{"title":"Враг воды","desc":"Избегайте путешествий по воде."}'),
('misfortune','4','{"title":"Беда для дома","desc":"Не переезжайте и не ремонтируйте дом."}');
INSERT INTO descriptions SELECT 'star_day', key + 1, json_object('title', json_extract(value, '$[0]'), 'effect', json_extract(value, '$[1]'), 'desc', json_extract(value, '$[2]')) FROM json_each('[
["Небесная добродетель",1,"Помогает во всех делах."],["Лунная добродетель",1,"Благоприятна для помощи и даров."],
["Небесное счастье",1,"Приносит удачу в начинаниях."],["Пять богатств",1,"Благоприятна для денежных дел."],
["Месячный разрушитель",-1,"Разрушает начатое."],["Небесный вор",-1,"Грозит потерями."],
["Пустота",-1,"Дела не приносят плодов."],["Одинокое светило",-1,"Плохо для союзов."]]');
INSERT INTO descriptions SELECT 'star_hour', key + 1, json_object('title', json_extract(value, '$[0]'), 'effect', json_extract(value, '$[1]'), 'desc', json_extract(value, '$[2]')) FROM json_each('[
["Синий дракон",1,"Жёлтый путь: удачный час."],["Светлый зал",1,"Жёлтый путь: помощь влиятельных людей."],
["Небесная кара",-1,"Чёрный путь: споры и наказания."],["Красная птица",-1,"Чёрный путь: ссоры и сплетни."],
["Золотой ларец",1,"Жёлтый путь: прибыль."],["Небесная добродетель",1,"Жёлтый путь: удача во всём."],
["Белый тигр",-1,"Чёрный путь: опасность травм."],["Нефритовый зал",1,"Жёлтый путь: успех в делах."],
["Небесная темница",-1,"Чёрный путь: препятствия."],["Чёрный воин",-1,"Чёрный путь: обман и кражи."],
["Повелитель судеб",1,"Жёлтый путь: удачный час."],["Крючковатая клешня",-1,"Чёрный путь: задержки."]]');
INSERT INTO descriptions SELECT 'moon_stay', key + 1, json_object('title', value, 'desc', 'Лунная стоянка ' || value || '.') FROM json_each('["Рог","Шея","Основа","Покой","Сердце","Хвост","Корзина","Ковш","Бык","Дева","Пустота","Опасность","Дом","Стена","Нога","Вязанка","Желудок","Плеяды","Сеть","Клюв","Три звезды","Колодец","Демон","Ива","Звезда","Сеть птицелова","Крылья","Колесница"]');
INSERT INTO descriptions VALUES
('cimen','1','{"effect":3,"desc":"Сочетание стволов: <b>благоприятно</b>."}'),
('cimen','2','{"effect":2,"desc":"Сочетание стволов: смешанное влияние."}'),
('cimen','3','{"effect":1,"desc":"Сочетание стволов: <b>неблагоприятно</b>."}'),
('cimen','4','{"effect":2,"desc":"Сочетание стволов: нейтрально."}'),
('cimen','5','{"effect":3,"desc":"Благоприятная фигура: поддержка руководителя."}'),
('cimen','6','{"effect":1,"desc":"Неблагоприятная фигура: препятствия."}');

-- Qi Men charts of the Zhi Run system (9 palaces in the order 4,9,2,3,5,7,8,1,6): a Yang Dun and
-- a Yin Dun chart; Database picks one per pillar and fills in the centre with that pillar.
CREATE TABLE cimen (id INTEGER PRIMARY KEY, data TEXT NOT NULL);
INSERT INTO cimen VALUES (1,'{"palaces":[{"data":{"ghost":8,"gate":144,"earth":8,"star":134,"bird":8,"divine":154},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":0,"plate_array":[{"tid":4,"l":8,"r":8}],"plate":8,"plus":[],"minus":[]}},{"data":{"ghost":2,"gate":145,"earth":2,"star":135,"bird":2,"divine":155},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":0,"plate_array":[{"tid":2,"l":2,"r":2}],"plate":2,"plus":[],"minus":[6]}},{"data":{"ghost":6,"gate":146,"earth":6,"star":136,"bird":6,"divine":156},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":0,"plate_array":[{"tid":2,"l":6,"r":6}],"plate":6,"plus":[],"minus":[]}},{"data":{"ghost":7,"gate":143,"earth":7,"star":133,"bird":7,"divine":153},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":0,"plate_array":[{"tid":3,"l":7,"r":7}],"plate":7,"plus":[],"minus":[]}},{"data":{"nc":0,"zv":0,"divine":159},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":0,"plate":9,"plate_array":[],"plus":[],"minus":[]}},{"data":{"ghost":4,"gate":147,"earth":4,"star":137,"bird":4,"divine":157},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":1,"plate_array":[{"tid":4,"l":4,"r":4}],"plate":4,"plus":[],"minus":[]}},{"data":{"ghost":3,"gate":142,"earth":3,"star":132,"bird":3,"divine":152},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":0,"plate_array":[{"tid":3,"l":3,"r":3}],"plate":3,"plus":[],"minus":[]}},{"data":{"ghost":5,"gate":141,"earth":5,"star":131,"bird":5,"divine":151},"main":{"gate":1,"star":1},"info":{"deal":"Ян 1","void":0,"plate_array":[{"tid":1,"l":5,"r":5}],"plate":5,"plus":[5],"minus":[]}},{"data":{"ghost":10,"gate":148,"earth":10,"star":138,"bird":10,"divine":158},"main":{"gate":0,"star":0},"info":{"deal":"Ян 1","void":1,"plate_array":[{"tid":2,"l":10,"r":10}],"plate":10,"plus":[],"minus":[]}}]}'),
(2,'{"palaces":[{"data":{"ghost":10,"gate":144,"earth":10,"star":134,"bird":10,"divine":152},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":1,"plate_array":[{"tid":2,"l":10,"r":10}],"plate":10,"plus":[],"minus":[]}},{"data":{"ghost":5,"gate":145,"earth":5,"star":135,"bird":5,"divine":151},"main":{"gate":1,"star":1},"info":{"deal":"Инь 9","void":0,"plate_array":[{"tid":1,"l":5,"r":5}],"plate":5,"plus":[5],"minus":[]}},{"data":{"ghost":3,"gate":146,"earth":3,"star":136,"bird":3,"divine":158},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":0,"plate_array":[{"tid":3,"l":3,"r":3}],"plate":3,"plus":[],"minus":[]}},{"data":{"ghost":4,"gate":143,"earth":4,"star":133,"bird":4,"divine":153},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":1,"plate_array":[{"tid":4,"l":4,"r":4}],"plate":4,"plus":[],"minus":[]}},{"data":{"nc":0,"zv":0,"divine":159},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":0,"plate":9,"plate_array":[],"plus":[],"minus":[]}},{"data":{"ghost":7,"gate":147,"earth":7,"star":137,"bird":7,"divine":157},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":0,"plate_array":[{"tid":3,"l":7,"r":7}],"plate":7,"plus":[],"minus":[]}},{"data":{"ghost":6,"gate":142,"earth":6,"star":132,"bird":6,"divine":154},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":0,"plate_array":[{"tid":2,"l":6,"r":6}],"plate":6,"plus":[],"minus":[]}},{"data":{"ghost":2,"gate":141,"earth":2,"star":131,"bird":2,"divine":155},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":0,"plate_array":[{"tid":2,"l":2,"r":2}],"plate":2,"plus":[],"minus":[6]}},{"data":{"ghost":8,"gate":148,"earth":8,"star":138,"bird":8,"divine":156},"main":{"gate":0,"star":0},"info":{"deal":"Инь 9","void":0,"plate_array":[{"tid":4,"l":8,"r":8}],"plate":8,"plus":[],"minus":[]}}]}');
