package com.drarolix.core.obd

/**
 * Довідкові описи сигналів OBD-II — простою мовою, для людини БЕЗ знання моторики.
 * Навіщо сигнал, норма, зв'язок з іншими датчиками, і що означає відхилення від норми.
 */

val SIGNAL_INFO: Map<PidKind, SignalInfo> = mapOf(

    PidKind.RPM to SignalInfo(
        whatIsIt = "Скільки обертів на хвилину робить колінвал. Головний показник режиму роботи двигуна.",
        typicalRange = "На прогрітому холостому — стабільні 550–700 об/хв. У русі зазвичай 1500–3000; червона зона біля 6500.",
        whyItMatters = "Рівний холостий і чиста реакція на газ означають здорові свічки, форсунки, дросель і компресію.",
        whenIssue = "Плавання чи провали на ХХ → підсос повітря, брудний дросель, свічки або форсунки. Завищений ХХ → підсос чи клапан холостого ходу.",
        relatedPids = listOf(PidKind.SPEED, PidKind.ENGINE_LOAD, PidKind.THROTTLE, PidKind.TIMING_ADV)
    ),

    PidKind.SPEED to SignalInfo(
        whatIsIt = "Швидкість авто з датчика коробки або коліс ABS, км/год.",
        typicalRange = "Нуль на місці, плавно змінюється в русі й збігається зі спідометром.",
        whyItMatters = "Разом з обертами показує передавальне число і чи не буксує зчеплення або гідротрансформатор.",
        whenIssue = "Стрибки чи нулі на ходу → датчик швидкості, проводка або датчики коліс ABS.",
        relatedPids = listOf(PidKind.RPM, PidKind.ENGINE_LOAD, PidKind.DISTANCE_MIL)
    ),

    PidKind.COOLANT to SignalInfo(
        whatIsIt = "Температура охолоджувальної рідини в сорочці двигуна.",
        typicalRange = "Прогрітий тримається 88–95 °C; повний прогрів за 5–10 хв. Вентилятор вмикається близько 100–105 °C.",
        whyItMatters = "Головний показник теплового режиму: тримає КПД, впливає на корекції палива і знос.",
        whenIssue = "Стрибки → повітря в системі або помпа; не гріється → термостат завис відкритим; перегрів понад 110 °C → помпа, радіатор, вентилятор чи прокладка ГБЦ.",
        relatedPids = listOf(PidKind.OIL_TEMP, PidKind.INTAKE_TEMP, PidKind.RPM, PidKind.TRANS_TEMP)
    ),

    PidKind.INTAKE_TEMP to SignalInfo(
        whatIsIt = "Температура повітря, що заходить у впуск (датчик IAT).",
        typicalRange = "На холодному близька до забортної; у русі на 5–15 °C вище через підкапотне тепло.",
        whyItMatters = "За нею ЕБК коригує суміш і кут запалювання; гаряче повітря менш щільне і забирає потужність.",
        whenIssue = "Постійно дуже висока → застій гарячого повітря або несправний датчик; аномально низька на прогрітому → датчик чи проводка.",
        relatedPids = listOf(PidKind.AMBIENT_TEMP, PidKind.MAF, PidKind.MAP, PidKind.COOLANT)
    ),

    PidKind.THROTTLE to SignalInfo(
        whatIsIt = "Положення дросельної заслінки у відсотках відкриття.",
        typicalRange = "На ХХ приблизно 0–5% (у e-gas — невеликий базовий кут); плавно росте з газом до ~100% у підлогу.",
        whyItMatters = "Показує, як ЕБК керує заслінкою; це основа розрахунку навантаження й суміші.",
        whenIssue = "Не тримає нуль чи скаче → брудна заслінка, знос потенціометра, підсос. Розбіжність із педаллю → збій e-gas або адаптації.",
        relatedPids = listOf(PidKind.ACCEL_PEDAL, PidKind.ENGINE_LOAD, PidKind.RPM, PidKind.MAP)
    ),

    PidKind.ENGINE_LOAD to SignalInfo(
        whatIsIt = "Розрахункове навантаження — частка від максимально можливого крутного моменту на цих обертах.",
        typicalRange = "ХХ 15–30%; спокійний рух 20–40%; повний газ наближається до 90–100%.",
        whyItMatters = "Показує реальний попит на тягу; за ним видно ефективність наповнення й опір двигуна.",
        whenIssue = "Високе при малому газі → підсос, забитий каталізатор чи впуск, слабка компресія. Не досягає ~90% у підлогу → втрата потужності.",
        relatedPids = listOf(PidKind.MAF, PidKind.MAP, PidKind.THROTTLE, PidKind.RPM)
    ),

    PidKind.MAF to SignalInfo(
        whatIsIt = "Масова витрата повітря — скільки грамів повітря за секунду тягне двигун (датчик MAF).",
        typicalRange = "ХХ близько 2–7 г/с; різко росте з обертами. На V8 при повному газі — десятки й сотні г/с.",
        whyItMatters = "Основа розрахунку кількості палива: точність MAF прямо визначає суміш і тягу.",
        whenIssue = "Занижене → забруднена плівка або підсос після датчика (корекції йдуть у плюс); завищене чи шумне → сам датчик.",
        relatedPids = listOf(PidKind.MAP, PidKind.ENGINE_LOAD, PidKind.SHORT_TRIM_1, PidKind.INTAKE_TEMP)
    ),

    PidKind.MAP to SignalInfo(
        whatIsIt = "Абсолютний тиск у впускному колекторі, кПа (розрідження або наддув).",
        typicalRange = "На атмосферному ХХ 25–40 кПа (розрідження); при повному газі наближається до барометра ~95–101 кПа.",
        whyItMatters = "Показує наповнення циліндрів, а на turbo — величину наддуву; дублює й перевіряє MAF.",
        whenIssue = "Високе на ХХ → підсос, забитий випуск чи помилка заслінки; не росте під навантаженням → датчик, трубка або негерметичність.",
        relatedPids = listOf(PidKind.BARO, PidKind.MAF, PidKind.ENGINE_LOAD, PidKind.THROTTLE)
    ),

    PidKind.TIMING_ADV to SignalInfo(
        whatIsIt = "Кут випередження запалювання відносно верхньої мертвої точки, у градусах.",
        typicalRange = "На ХХ зазвичай ~5–15° раніше ВМТ; під навантаженням ЕБК додає, а при детонації прибирає.",
        whyItMatters = "Показує, чи тримає ЕБК оптимальний момент іскри; зниження кута = система чує детонацію.",
        whenIssue = "Постійно сильно зменшений → детонація від поганого пального, нагару, перегріву або несправного датчика детонації.",
        relatedPids = listOf(PidKind.RPM, PidKind.ENGINE_LOAD, PidKind.COOLANT, PidKind.INTAKE_TEMP)
    ),

    PidKind.FUEL_LEVEL to SignalInfo(
        whatIsIt = "Рівень пального в баку у відсотках (датчик-поплавець).",
        typicalRange = "Плавно спадає з пробігом; повний бак ~100%, резерв близько 10–15%.",
        whyItMatters = "Крім побутової користі, потрібен для деяких моніторів EVAP і оцінки витрати.",
        whenIssue = "Скаче чи застигає → датчик рівня або реостат у баку, проводка. Різкий обвал → витік чи похибка поплавця.",
        relatedPids = listOf(PidKind.EVAP_PURGE, PidKind.DISTANCE_MIL, PidKind.RUN_TIME)
    ),

    PidKind.SHORT_TRIM_1 to SignalInfo(
        whatIsIt = "Короткочасна корекція палива банку 1 — миттєве підстроювання суміші за лямбда-зондом.",
        typicalRange = "Здорові в межах ±10%, постійно коливаються навколо нуля.",
        whyItMatters = "Показує, скільки пального ЕБК зараз мусить додавати чи віднімати, щоб тримати лямбду близько 1.",
        whenIssue = "Стабільно понад +15% → підсос, слабкі форсунки або занижений MAF; стабільно нижче −15% → перелив, високий тиск або брудні форсунки.",
        relatedPids = listOf(PidKind.LONG_TRIM_1, PidKind.O2_B1S1, PidKind.MAF, PidKind.SHORT_TRIM_2)
    ),

    PidKind.LONG_TRIM_1 to SignalInfo(
        whatIsIt = "Довгочасна корекція банку 1 — вивчена середня поправка, яку ЕБК запамʼятовує.",
        typicalRange = "Здорова в межах ±10%, біля нуля на прогрітому двигуні.",
        whyItMatters = "Показує накопичений зсув суміші; краще за короткочасну виявляє хронічні проблеми.",
        whenIssue = "Стійкий великий плюс → підсос, забиті форсунки чи слабка помпа; великий мінус → підвищений тиск або перливні форсунки.",
        relatedPids = listOf(PidKind.SHORT_TRIM_1, PidKind.LONG_TRIM_2, PidKind.MAF, PidKind.FUEL_RAIL_PRESSURE)
    ),

    PidKind.SHORT_TRIM_2 to SignalInfo(
        whatIsIt = "Короткочасна корекція палива банку 2 (другий ряд циліндрів V-подібного двигуна).",
        typicalRange = "±10%, коливається навколо нуля, схоже на банк 1.",
        whyItMatters = "Порівняння з банком 1 локалізує проблему до конкретного ряду циліндрів.",
        whenIssue = "Розбіжність із банком 1 → підсос, форсунка чи лямбда саме на цьому ряду; спільний зсув → загальна причина (тиск, MAF).",
        relatedPids = listOf(PidKind.LONG_TRIM_2, PidKind.SHORT_TRIM_1, PidKind.O2_B1S1)
    ),

    PidKind.LONG_TRIM_2 to SignalInfo(
        whatIsIt = "Довгочасна корекція банку 2 — запамʼятований середній зсув суміші другого ряду.",
        typicalRange = "±10%, біля нуля на прогрітому двигуні.",
        whyItMatters = "Разом з LTFT банку 1 показує симетрію двигуна; різниця вказує на однобічну несправність.",
        whenIssue = "Стійкий плюс лише тут → підсос чи форсунки цього ряду; однаковий зсув на обох банках → тиск палива, MAF або забортні умови.",
        relatedPids = listOf(PidKind.SHORT_TRIM_2, PidKind.LONG_TRIM_1, PidKind.FUEL_RAIL_PRESSURE)
    ),

    PidKind.O2_B1S1 to SignalInfo(
        whatIsIt = "Напруга вузькосмугового лямбда-зонда до каталізатора, банк 1.",
        typicalRange = "Прогрітий у замкнутому контурі коливається ~0.1–0.9 В кілька разів на секунду.",
        whyItMatters = "Це очі ЕБК на суміш — саме за ним рахуються обидві корекції палива.",
        whenIssue = "Застряг близько 0.45 В або ліниво реагує → зонд помер чи отруєний, немає прогріву. Постійно високо → багата суміш; постійно низько → бідна суміш чи підсос.",
        relatedPids = listOf(PidKind.SHORT_TRIM_1, PidKind.LONG_TRIM_1, PidKind.CATALYST_TEMP, PidKind.COOLANT)
    ),

    PidKind.CONTROL_VOLTAGE to SignalInfo(
        whatIsIt = "Напруга бортової мережі на ЕБК — фактично стан генератора й акумулятора.",
        typicalRange = "Двигун працює 13.8–14.6 В; на зупиненому (лише АКБ) 12.4–12.7 В.",
        whyItMatters = "Стабільне живлення критичне для форсунок, котушок і самих датчиків; просадки викривлюють усі показання.",
        whenIssue = "Менше 13 В при роботі → слабкий генератор, ремінь чи щітки; понад 15 В → реле-регулятор; провали → окиснені клеми або поганий контакт маси.",
        relatedPids = listOf(PidKind.RPM, PidKind.ENGINE_LOAD, PidKind.RUN_TIME)
    ),

    PidKind.AMBIENT_TEMP to SignalInfo(
        whatIsIt = "Температура забортного повітря з датчика на кузові.",
        typicalRange = "Відповідає реальній погоді; на стоянці одразу після руху трохи завищена від нагрітого кузова.",
        whyItMatters = "Опорна точка для клімату, розрахунку щільності повітря і деяких корекцій.",
        whenIssue = "Застигла чи абсурдна → датчик у бампері або дзеркалі, проводка чи обрив.",
        relatedPids = listOf(PidKind.INTAKE_TEMP, PidKind.BARO, PidKind.COOLANT)
    ),

    PidKind.BARO to SignalInfo(
        whatIsIt = "Атмосферний (барометричний) тиск, кПа — залежить від висоти й погоди.",
        typicalRange = "На рівні моря ~100–101 кПа; на висоті нижче. На стоянці стабільний.",
        whyItMatters = "За ним ЕБК калібрує MAP та наповнення і коригує подачу на висоті.",
        whenIssue = "Сильно відхиляється від ~100 кПа на рівнині → датчик BARO (часто суміщений з MAP) або його забір.",
        relatedPids = listOf(PidKind.MAP, PidKind.INTAKE_TEMP, PidKind.AMBIENT_TEMP)
    ),

    PidKind.FUEL_RAIL_PRESSURE to SignalInfo(
        whatIsIt = "Тиск пального в рампі форсунок, кПа.",
        typicalRange = "На звичайному впорскуванні кілька сотень кПа (близько 3–5 бар) стабільно; на прямому впорскуванні значно вище і росте з навантаженням.",
        whyItMatters = "Форсунки дозують пальне за розрахунковим тиском; відхилення напряму псує суміш і тягу.",
        whenIssue = "Низький чи просідає під навантаженням → слабка помпа, забитий фільтр, регулятор або витік; надто високий → регулятор чи зворотна магістраль.",
        relatedPids = listOf(PidKind.LONG_TRIM_1, PidKind.SHORT_TRIM_1, PidKind.ENGINE_LOAD, PidKind.RPM)
    ),

    PidKind.OIL_TEMP to SignalInfo(
        whatIsIt = "Температура моторної оливи.",
        typicalRange = "Прогрівається повільніше за антифриз; робоча ~90–110 °C, у навантаженні до 120–125 °C.",
        whyItMatters = "Визначає вʼязкість і захист; до прогріву оливи не варто крутити двигун у відсічку.",
        whenIssue = "Стійко понад 130 °C → перегрів, погане охолодження чи старе масло; не гріється → недовантаження або датчик. Разом із перегрівом антифризу це серйозно.",
        relatedPids = listOf(PidKind.COOLANT, PidKind.RPM, PidKind.ENGINE_LOAD, PidKind.CONTROL_VOLTAGE)
    ),

    PidKind.ACCEL_PEDAL to SignalInfo(
        whatIsIt = "Положення педалі газу у відсотках (датчик педалі в системі e-gas).",
        typicalRange = "Відпущена ~0%, у підлогу ~100%, плавно і без стрибків.",
        whyItMatters = "Це запит водія — за ним ЕБК керує заслінкою; розбіжність педаль-дросель діагностує e-gas.",
        whenIssue = "Стрибки чи не тримає нуль → датчик педалі (часто здвоєний) або проводка. Дросель не йде за педаллю → адаптація чи сама заслінка.",
        relatedPids = listOf(PidKind.THROTTLE, PidKind.ENGINE_LOAD, PidKind.RPM)
    ),

    PidKind.COMMANDED_EGR to SignalInfo(
        whatIsIt = "Задана ЕБК ступінь відкриття клапана рециркуляції відпрацьованих газів, %.",
        typicalRange = "На ХХ і повному газі зазвичай 0%; частково відкритий на рівномірному русі під невеликим навантаженням. На багатьох бензинових зовнішнього EGR немає — тоді завжди 0%.",
        whyItMatters = "EGR збиває температуру згоряння й викиди NOx; правильна робота = чистий випуск і немає детонації.",
        whenIssue = "Заклинений відкритим → нестабільний ХХ і провали; закоксований закритим → детонація, помилки EGR і більше NOx.",
        relatedPids = listOf(PidKind.ENGINE_LOAD, PidKind.INTAKE_TEMP, PidKind.MAP, PidKind.TIMING_ADV)
    ),

    PidKind.EVAP_PURGE to SignalInfo(
        whatIsIt = "Ступінь відкриття клапана продувки адсорбера — пари пального з бака в впуск, %.",
        typicalRange = "Закритий одразу після пуску; на прогрітому русі періодично відкривається для продувки.",
        whyItMatters = "Система EVAP ловить бензинові пари; справність = немає запаху пального і помилок герметичності.",
        whenIssue = "Завис відкритим → підсос, плавання ХХ, збіднення на ХХ; не відкривається чи негерметичний → помилки EVAP (серія P0440).",
        relatedPids = listOf(PidKind.FUEL_LEVEL, PidKind.SHORT_TRIM_1, PidKind.MAP)
    ),

    PidKind.CATALYST_TEMP to SignalInfo(
        whatIsIt = "Температура каталітичного нейтралізатора (датчик або розрахунок), банк 1.",
        typicalRange = "Робоча ~400–800 °C у русі; після пуску росте до світлоефекту (близько 300 °C).",
        whyItMatters = "Кат чистить викиди лише гарячим: надто холодний не працює, надто гарячий руйнується.",
        whenIssue = "Понад 900–1000 °C → пропуски запалювання чи багата суміш палять кат; не гріється → холодний двигун, пропуски або зонд.",
        relatedPids = listOf(PidKind.O2_B1S1, PidKind.COOLANT, PidKind.TIMING_ADV, PidKind.ENGINE_LOAD)
    ),

    PidKind.DISTANCE_MIL to SignalInfo(
        whatIsIt = "Пробіг у км, пройдений з увімкненою лампою Check Engine (MIL).",
        typicalRange = "Нуль, якщо активних несправностей немає і помилки скинуті.",
        whyItMatters = "Показує, чи довго авто їздить з непоміченою несправністю — важливо при купівлі вживаного.",
        whenIssue = "Велике число → лампа горіла давно, а несправність ігнорували. Скидається разом зі стиранням помилок.",
        relatedPids = listOf(PidKind.RUN_TIME, PidKind.O2_B1S1, PidKind.CATALYST_TEMP)
    ),

    PidKind.RUN_TIME to SignalInfo(
        whatIsIt = "Час роботи двигуна від останнього пуску, секунди.",
        typicalRange = "Скидається в 0 при кожному пуску й монотонно росте, поки двигун працює.",
        whyItMatters = "Дає контекст іншим даним — прогрів, стабілізацію корекцій, готовність моніторів після скидання помилок.",
        whenIssue = "Сам по собі несправностей не показує; не зростає при працюючому двигуні → збій ЕБК або звʼязку.",
        relatedPids = listOf(PidKind.COOLANT, PidKind.DISTANCE_MIL, PidKind.CONTROL_VOLTAGE)
    ),

    PidKind.TRANS_TEMP to SignalInfo(
        whatIsIt = "Температура рідини АКПП (ATF) у гідротрансформаторі чи піддоні.",
        typicalRange = "Робоча ~80–110 °C; у пробках і при буксируванні вище; понад ~130 °C — зона ризику.",
        whyItMatters = "ATF старіє від тепла: перегрів дає ривки, знос фрикціонів і швидку деградацію коробки.",
        whenIssue = "Стійко понад 130 °C → пробки, буксирування, забитий радіатор АКПП, старе масло чи знос гідротрансформатора; на холодній коробка перемикається нечітко.",
        relatedPids = listOf(PidKind.COOLANT, PidKind.OIL_TEMP, PidKind.ENGINE_LOAD, PidKind.SPEED)
    )

)
