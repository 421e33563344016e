/*
 * Maps integer grade keys to display labels for several climbing grade scales and returns the
 * label for the current preference. allGrades is the master sorted table, where each scale owns a
 * band of keys and the Start and End values mark those bands. The French, Australian, UK, SA and
 * UIAA tables reuse the rock keys up to ydsEnd, and vTable reuses the boulder keys up to vEnd.
 * labelFor picks a table from the key's band and the current setting, so one key can show as
 * "5.10a/b" or "6a+". allKeys, keys, nonRockKeys, ydsRanges and vRanges are all derived from
 * allGrades and keep its ascending key order, and every collection except keys is built on first
 * read and then kept.
 */
package app.elvevik

import com.raltaren.android.AppPreferences

/**
 * Each property declared with by lazy uses the default synchronized mode, so each table is built
 * once even if several threads read it first at the same time. Every later read returns that same
 * instance.
 */
object GradeTables {

    private val minKey = 300
    /**
     * First key of the boulder band, the "V-easy" entry. Boulder keys run from here up to vEnd.
     */
    val vStart = 20000
    /**
     * First WI key. The AI labels at 38000 to 38500 sit in the same band, which ends at aiEnd.
     */
    val iceStart = 30000
    /**
     * Key of "M1", the first label of the M band, which ends at mEnd.
     */
    val mStart = 50000
    /**
     * Key of "C0", where the C/A band starts. C and A labels alternate in it up to cEnd.
     */
    val c0Start = 70000
    /**
     * Key of "Easy Snow", the first label of the last band, which ends at snowEnd.
     */
    private val snowStart = 80000
    /**
     * Each End value is both the last key of its band and a real key in allGrades whose label
     * holds a "?". So a test such as grade <= ydsEnd includes that unknown-grade entry: 19000
     * gives "5.?".
     */
    val ydsEnd = 19000
    val vEnd = 29000
    val aiEnd = 49000
    val mEnd = 69000
    val cEnd = 79000
    val snowEnd = 89000

    /**
     * Matches a single character, and stripGradeSuffix uses only the first match. So "5.10a/b" and
     * "5.10+" both cut to "5.10", while a label with none of these characters, such as "5.?",
     * comes back whole.
     */
    private val suffixPattern = Regex("[abcd+-]")
    /**
     * Any slash, plus or minus marks a label for removal from nonRockKeys. This also catches
     * "V-easy" because of its hyphen.
     */
    val separatorPattern = Regex("[/+-]")
    /**
     * Only lowercase a to d count, so the uppercase letters in "V", "WI" or "M" labels never
     * match.
     */
    val letterPattern = Regex("[abcd]")

    /**
     * The two lists pair by position: the i-th name goes with the i-th flag. Both lists must keep
     * the same length and order, currently six entries each, all flags true.
     */
    val ratingLabels: Pair<List<String>, List<Boolean>> by lazy {
        Pair(
            listOf("photoCount", "favoriteCount", "priority", "height", "order", "ratingCount"),
            listOf(true, true, true, true, true, true)
        )
    }

    // Leaves out split/modifier grades, 5.10+ grades without a letter and the "A" aid grades.
    val nonRockKeys: List<Int> by lazy {
        // && binds tighter than ||, so the three tests are independent and a key is dropped if any
        // one holds. The letter test drops "5.10" and "5.11", and also drops "5.?" at ydsEnd,
        // since it has no letter. "5.8" at 2100 stays because it lies below 2600. The "A" test
        // drops "A1" and the "A?" label at cEnd but keeps "C1". The !! is safe here because every
        // key comes from allGrades itself.
        allGrades.filterKeys { key ->
            !(separatorPattern.containsMatchIn(allGrades[key]!!)
                || key in 2600..ydsEnd && !letterPattern.containsMatchIn(allGrades[key]!!)
                || key in (mEnd + 1)..cEnd && allGrades[key]!!.startsWith("A"))
        }.keys.toList()
    }

    /**
     * Ascending because allGrades is sorted: 800, 900, 950, 1000 and so on up to snowEnd, 89000.
     * It holds the same values as keys.
     */
    val allKeys: List<Int> by lazy {
        allGrades.keys.toList()
    }

    /**
     * Yields nine ascending (lowest key, highest key) pairs: (800,1600), (1800,1900), (2000,2200),
     * (2300,2500), (2600,3500), (4600,5500), (6600,7500), (8600,9500) and (10500,19000).
     */
    val ydsRanges: List<Pair<Int, Int>> by lazy {
        // groupBy keeps groups in the order their first key appears, and the entries arrive in
        // ascending key order, so the pairs come out ascending. Any two keys whose group names
        // match land in one pair, even if other groups lie between them.
        allGrades
            .filterKeys { it <= ydsEnd }
            .entries
            .groupBy { (key, _) ->
                when {
                    // Folds the generic grades "3rd", "4th" and "Easy 5th" into the 5.0 to 5.6
                    // group, so that pair starts at 800.
                    key <= 1600 -> "5.6"
                    // Keys in this range group by their stripped label. 2000 "5.8-", 2100 "5.8"
                    // and 2200 "5.8+" all become "5.8", giving the pair (2000,2200). A stripped
                    // label equal to "5.6" or "5.14" would merge into those fixed groups.
                    key in 1800..<10500 -> stripGradeSuffix(allGrades[key]!!)
                    // Everything from 5.14a through the 5.15 grades up to "5.?" at ydsEnd forms
                    // one group, giving (10500,19000). The else branch below applies only to keys
                    // from 1601 to 1799, and the table holds none.
                    key in 10500..ydsEnd -> "5.14"
                    else -> allGrades[key]!!
                }
            }
            .mapValues { (_, entries) -> entries.minOf { it.key } to entries.maxOf { it.key } }
            .values
            .toList()
    }

    /**
     * Yields thirteen ascending pairs, from (20000,20150) for V1 through (21170,21250) for V12 to
     * (21270,21700) for V13 and above.
     */
    val vRanges: List<Pair<Int, Int>> by lazy {
        // The range is half-open, so the "V?" key at vEnd is left out of every pair. ydsRanges, by
        // contrast, keeps "5.?".
        allGrades
            .filterKeys { it in (ydsEnd + 1)..<vEnd }
            .entries
            .groupBy { (key, _) ->
                when {
                    // 20100 lies in this range and in the next one. when takes the first branch
                    // that matches, so "V1" at 20100 gets the literal name and is never stripped.
                    key in (ydsEnd + 1)..20100 -> "V1"
                    // 20110 "V1+" and 20150 "V1-2" both strip to "V1" and join the group opened by
                    // the branch above, making its pair (20000,20150). Likewise "V12-13" at 21250
                    // strips to "V12" and closes the last stripped group.
                    key in 20100..21250 -> stripGradeSuffix(allGrades[key]!!)
                    else -> "V13"
                }
            }
            .mapValues { (_, entries) -> entries.minOf { it.key } to entries.maxOf { it.key } }
            .values
            .toList()
    }

    /**
     * Each band ends with its End key mapped to a label containing "?". In the C/A band the C and
     * A labels alternate 10 keys apart, e.g. 71000 "C1" and 71010 "A1". That spacing is what lets
     * nonRockKeys keep one of each pair.
     */
    val allGrades: Map<Int, String> by lazy {
        // sortedMapOf iterates by ascending key whatever order the pairs are listed in. allKeys,
        // keys, nonRockKeys and both range lists depend on that order. A key listed twice keeps
        // only the later label. nonRockKeys, ydsRanges and vRanges also use bounds such as 2600,
        // 10500, 20100 and 21250 by number, so moving a key means checking those bounds.
        sortedMapOf(
            // generic
            800 to "3rd",
            900 to "4th",
            950 to "Easy 5th",
            // yds
            1000 to "5.0",
            1100 to "5.1",
            1200 to "5.2",
            1300 to "5.3",
            1400 to "5.4",
            1500 to "5.5",
            1600 to "5.6",
            1800 to "5.7",
            1900 to "5.7+",
            2000 to "5.8-",
            2100 to "5.8",
            2200 to "5.8+",
            2300 to "5.9-",
            2400 to "5.9",
            2500 to "5.9+",
            2600 to "5.10a",
            2700 to "5.10-",
            2800 to "5.10a/b",
            2900 to "5.10b",
            3000 to "5.10",
            3100 to "5.10b/c",
            3200 to "5.10c",
            3300 to "5.10+",
            3400 to "5.10c/d",
            3500 to "5.10d",
            4600 to "5.11a",
            4700 to "5.11-",
            4800 to "5.11a/b",
            4900 to "5.11b",
            5000 to "5.11",
            5100 to "5.11b/c",
            5200 to "5.11c",
            5300 to "5.11+",
            5400 to "5.11c/d",
            5500 to "5.11d",
            6600 to "5.12a",
            6700 to "5.12-",
            6800 to "5.12a/b",
            6900 to "5.12b",
            7000 to "5.12",
            7100 to "5.12b/c",
            7200 to "5.12c",
            7300 to "5.12+",
            7400 to "5.12c/d",
            7500 to "5.12d",
            8600 to "5.13a",
            8700 to "5.13-",
            8800 to "5.13a/b",
            8900 to "5.13b",
            9000 to "5.13",
            9100 to "5.13b/c",
            9200 to "5.13c",
            9300 to "5.13+",
            9400 to "5.13c/d",
            9500 to "5.13d",
            10500 to "5.14a",
            10600 to "5.14-",
            10700 to "5.14a/b",
            10900 to "5.14b",
            11100 to "5.14",
            11150 to "5.14b/c",
            11200 to "5.14c",
            11300 to "5.14+",
            11400 to "5.14c/d",
            11500 to "5.14d",
            11600 to "5.15a",
            11700 to "5.15-",
            11800 to "5.15a/b",
            11900 to "5.15b",
            12000 to "5.15",
            12100 to "5.15c",
            12200 to "5.15+",
            12300 to "5.15c/d",
            12400 to "5.15d",
            ydsEnd to "5.?",
            // v scale
            20000 to "V-easy",
            20005 to "V0-",
            20008 to "V0",
            20010 to "V0+",
            20050 to "V0-1",
            20075 to "V1-",
            20100 to "V1",
            20110 to "V1+",
            20150 to "V1-2",
            20170 to "V2-",
            20200 to "V2",
            20210 to "V2+",
            20250 to "V2-3",
            20270 to "V3-",
            20300 to "V3",
            20310 to "V3+",
            20350 to "V3-4",
            20370 to "V4-",
            20400 to "V4",
            20410 to "V4+",
            20450 to "V4-5",
            20470 to "V5-",
            20500 to "V5",
            20510 to "V5+",
            20550 to "V5-6",
            20570 to "V6-",
            20600 to "V6",
            20610 to "V6+",
            20650 to "V6-7",
            20670 to "V7-",
            20700 to "V7",
            20710 to "V7+",
            20750 to "V7-8",
            20770 to "V8-",
            20800 to "V8",
            20810 to "V8+",
            20850 to "V8-9",
            20870 to "V9-",
            20900 to "V9",
            20910 to "V9+",
            20950 to "V9-10",
            20970 to "V10-",
            21000 to "V10",
            21010 to "V10+",
            21050 to "V10-11",
            21070 to "V11-",
            21100 to "V11",
            21110 to "V11+",
            21150 to "V11-12",
            21170 to "V12-",
            21200 to "V12",
            21210 to "V12+",
            21250 to "V12-13",
            21270 to "V13-",
            21300 to "V13",
            21310 to "V13+",
            21350 to "V13-14",
            21370 to "V14-",
            21400 to "V14",
            21410 to "V14+",
            21450 to "V14-15",
            21470 to "V15-",
            21500 to "V15",
            21510 to "V15+",
            21550 to "V15-16",
            21570 to "V16-",
            21600 to "V16",
            21610 to "V16+",
            21650 to "V16-17",
            21670 to "V17-",
            21700 to "V17",
            vEnd to "V?",
            // wi scale
            30000 to "WI1",
            30750 to "WI2-",
            31000 to "WI2",
            31250 to "WI2+",
            31500 to "WI2-3",
            31750 to "WI3-",
            32000 to "WI3",
            32250 to "WI3+",
            32500 to "WI3-4",
            32750 to "WI4-",
            33000 to "WI4",
            33250 to "WI4+",
            33500 to "WI4-5",
            33750 to "WI5-",
            34000 to "WI5",
            34250 to "WI5+",
            34500 to "WI5-6",
            34750 to "WI6-",
            35000 to "WI6",
            35250 to "WI6+",
            35500 to "WI6-7",
            35750 to "WI7-",
            36000 to "WI7",
            36250 to "WI7+",
            36500 to "WI7-8",
            36750 to "WI8-",
            37000 to "WI8",
            // ai scale
            38000 to "AI1",
            38050 to "AI1-2",
            38100 to "AI2",
            38150 to "AI2-3",
            38200 to "AI3",
            38250 to "AI3-4",
            38300 to "AI4",
            38350 to "AI4-5",
            38400 to "AI5",
            38450 to "AI5-6",
            38500 to "AI6",
            aiEnd to "WI/AI?",
            // m scale
            50000 to "M1",
            50250 to "M1+",
            50500 to "M1-2",
            50750 to "M2-",
            51000 to "M2",
            51250 to "M2+",
            51500 to "M2-3",
            51750 to "M3-",
            52000 to "M3",
            52250 to "M3+",
            52500 to "M3-4",
            52750 to "M4-",
            53000 to "M4",
            53250 to "M4+",
            53500 to "M4-5",
            53750 to "M5-",
            54000 to "M5",
            54250 to "M5+",
            54500 to "M5-6",
            54750 to "M6-",
            55000 to "M6",
            55250 to "M6+",
            55500 to "M6-7",
            55750 to "M7-",
            56000 to "M7",
            56250 to "M7+",
            56500 to "M7-8",
            56750 to "M8-",
            57000 to "M8",
            57250 to "M8+",
            57500 to "M8-9",
            57750 to "M9-",
            58000 to "M9",
            58250 to "M9+",
            58500 to "M9-10",
            58750 to "M10-",
            59000 to "M10",
            59250 to "M10+",
            59500 to "M10-11",
            59750 to "M11-",
            60000 to "M11",
            60050 to "M11+",
            60900 to "M12-",
            61000 to "M12",
            61050 to "M12+",
            61900 to "M13-",
            62000 to "M13",
            62050 to "M13+",
            62900 to "M14-",
            63000 to "M14",
            63050 to "M14+",
            63900 to "M15-",
            64000 to "M15",
            64050 to "M15+",
            64900 to "M16-",
            65000 to "M16",
            65050 to "M16+",
            mEnd to "M?",
            // c scale
            70000 to "C0",
            70010 to "A0",
            70250 to "C0+",
            70260 to "A0+",
            70500 to "C0-1",
            70510 to "A0-1",
            70750 to "C1-",
            70760 to "A1-",
            71000 to "C1",
            71010 to "A1",
            71250 to "C1+",
            71260 to "A1+",
            71500 to "C1-2",
            71510 to "A1-2",
            71750 to "C2-",
            71760 to "A2-",
            72000 to "C2",
            72010 to "A2",
            72250 to "C2+",
            72260 to "A2+",
            72500 to "C2-3",
            72510 to "A2-3",
            72750 to "C3-",
            72760 to "A3-",
            73000 to "C3",
            73010 to "A3",
            73250 to "C3+",
            73260 to "A3+",
            73500 to "C3-4",
            73510 to "A3-4",
            73750 to "C4-",
            73760 to "A4-",
            74000 to "C4",
            74010 to "A4",
            74250 to "C4+",
            74260 to "A4+",
            74500 to "C4-5",
            74510 to "A4-5",
            74750 to "C5-",
            74760 to "A5-",
            75000 to "C5",
            75010 to "A5",
            75250 to "C5+",
            75260 to "A5+",
            cEnd to "A?",
            80000 to "Easy Snow",
            81000 to "Mod. Snow",
            82000 to "Steep Snow",
            snowEnd to "?"
        )
    }

    /**
     * French labels keyed by the rock keys of allGrades up to ydsEnd. For a key in allGrades that
     * is missing here, labelFor returns null when French is selected.
     */
    val frenchTable: Map<Int, String> by lazy {
        // Lookups here go only by key, so the listing order does not matter. Neighbouring keys
        // often share a label: 2600 and 2700 both give "6a", and 2800 gives "6a+".
        mapOf(
            // generic
            800 to "1-",
            900 to "1",
            950 to "1+",
            // fr
            1000 to "2-",
            1100 to "2",
            1200 to "3",
            1300 to "3+",
            1400 to "4a",
            1500 to "4b",
            1600 to "4c",
            1800 to "5a",
            1900 to "5a",
            2000 to "5b",
            2100 to "5b",
            2200 to "5b",
            2300 to "5c",
            2400 to "5c",
            2500 to "5c",
            2600 to "6a",
            2700 to "6a",
            2800 to "6a+",
            2900 to "6a+",
            3000 to "6b",
            3100 to "6b",
            3200 to "6b",
            3300 to "6b+",
            3400 to "6b+",
            3500 to "6b+",
            4600 to "6c",
            4700 to "6c",
            4800 to "6c",
            4900 to "6c",
            5000 to "6c+",
            5100 to "6c+",
            5200 to "6c+",
            5300 to "7a",
            5400 to "7a",
            5500 to "7a",
            6600 to "7a+",
            6700 to "7a+",
            6800 to "7b",
            6900 to "7b",
            7000 to "7b+",
            7100 to "7b+",
            7200 to "7b+",
            7300 to "7c",
            7400 to "7c",
            7500 to "7c",
            8600 to "7c+",
            8700 to "7c+",
            8800 to "8a",
            8900 to "8a",
            9000 to "8a",
            9100 to "8a+",
            9200 to "8a+",
            9300 to "8b",
            9400 to "8b",
            9500 to "8b",
            10500 to "8b+",
            10600 to "8b+",
            10700 to "8c",
            10900 to "8c",
            11100 to "8c+",
            11150 to "8c+",
            11200 to "8c+",
            11300 to "9a",
            11400 to "9a",
            11500 to "9a",
            11600 to "9a+",
            11700 to "9a+",
            11800 to "9b",
            11900 to "9b",
            12000 to "9b+",
            12100 to "9b+",
            12200 to "9c",
            12300 to "9c",
            ydsEnd to "?",
        )
    }

    /**
     * Australian labels keyed like frenchTable; a key missing here gives null from labelFor.
     * Example: 2800, listed as "5.10a/b" in allGrades, maps to "19".
     */
    val ausTable: Map<Int, String> by lazy {
        // Several keys map to one number. 8600 through 9100 all give "29".
        mapOf(
            // generic
            800 to "1",
            900 to "2",
            950 to "3",
            // aus
            1000 to "4",
            1100 to "6",
            1200 to "8",
            1300 to "10",
            1400 to "12",
            1500 to "13",
            1600 to "14",
            1800 to "15",
            1900 to "15",
            2000 to "16",
            2100 to "16",
            2200 to "16",
            2300 to "17",
            2400 to "17",
            2500 to "17",
            2600 to "18",
            2700 to "18",
            2800 to "19",
            2900 to "19",
            3000 to "20",
            3100 to "20",
            3200 to "20",
            3300 to "21",
            3400 to "21",
            3500 to "21",
            4600 to "22",
            4700 to "22",
            4800 to "23",
            4900 to "23",
            5000 to "23",
            5100 to "23",
            5200 to "24",
            5300 to "24",
            5400 to "24",
            5500 to "24",
            6600 to "25",
            6700 to "25",
            6800 to "26",
            6900 to "26",
            7000 to "27",
            7100 to "27",
            7200 to "27",
            7300 to "28",
            7400 to "28",
            7500 to "28",
            8600 to "29",
            8700 to "29",
            8800 to "29",
            8900 to "29",
            9000 to "29",
            9100 to "29",
            9200 to "30",
            9300 to "30",
            9400 to "31",
            9500 to "31",
            10500 to "32",
            10600 to "32",
            10700 to "33",
            10900 to "33",
            11100 to "34",
            11150 to "34",
            11200 to "34",
            11300 to "35",
            11400 to "35",
            11500 to "35",
            11600 to "36",
            11700 to "36",
            11800 to "37",
            11900 to "37",
            12000 to "37",
            12100 to "38",
            12200 to "38",
            12300 to "38",
            ydsEnd to "?",
        )
    }

    /**
     * Each UK label is one string with two space-separated parts, and labelFor returns it as is.
     * For example, 2800 gives "E2 5b".
     */
    val ukTable: Map<Int, String> by lazy {
        // A key missing here makes labelFor return null when the UK setting is active, just as for
        // the other rock tables.
        mapOf(
            // generic
            800 to "M 1a",
            900 to "M 1b",
            950 to "M 1c",
            // uk
            1000 to "MM 1c",
            1100 to "MD 2a",
            1200 to "D 2c",
            1300 to "VD 3a",
            1400 to "VD 3c",
            1500 to "MS 4a",
            1600 to "S 4b",
            1800 to "MVS 4b",
            1900 to "MVS 4b",
            2000 to "VS 4c",
            2100 to "HVS 4c",
            2200 to "HVS 4c",
            2300 to "HVS 4c",
            2400 to "HVS 5a",
            2500 to "E1 5a",
            2600 to "E1 5a",
            2700 to "E1 5a",
            2800 to "E2 5b",
            2900 to "E2 5b",
            3000 to "E2 5b",
            3100 to "E2 5b",
            3200 to "E2 5b",
            3300 to "E3 5b",
            3400 to "E3 5b",
            3500 to "E3 5b",
            4600 to "E3 5c",
            4700 to "E3 5c",
            4800 to "E3 5c",
            4900 to "E3 5c",
            5000 to "E4 5c",
            5100 to "E4 6a",
            5200 to "E4 6a",
            5300 to "E4 6a",
            5400 to "E4 6a",
            5500 to "E5 6a",
            6600 to "E5 6a",
            6700 to "E5 6a",
            6800 to "E5 6a",
            6900 to "E5 6b",
            7000 to "E6 6b",
            7100 to "E6 6b",
            7200 to "E6 6b",
            7300 to "E6 6b",
            7400 to "E6 6b",
            7500 to "E6 6b",
            8600 to "E6 6c",
            8700 to "E7 6c",
            8800 to "E7 6c",
            8900 to "E7 6c",
            9000 to "E7 6c",
            9100 to "E7 6c",
            9200 to "E7 7a",
            9300 to "E7 7a",
            9400 to "E8 7a",
            9500 to "E8 7a",
            10500 to "E8 7a",
            10600 to "E8 7a",
            10700 to "E9 7b",
            10900 to "E9 7b",
            11100 to "E9 7b",
            11150 to "E9 7b",
            11200 to "E9 7b",
            11300 to "E10 7b",
            11400 to "E10 7b",
            11500 to "E10 7c",
            11600 to "E11 7c",
            11700 to "E11 7c",
            11800 to "E11 7c",
            11900 to "E11 8a",
            12000 to "E11 8a",
            12100 to "E11 8a",
            12200 to "E11 8b",
            12300 to "E11 8c",
            ydsEnd to "?",
        )
    }

    /**
     * Font labels for the boulder keys, read by labelFor only when the Font setting is active.
     * 20370 "V4-" becomes "6B", and vEnd gives "?". A boulder key of allGrades that is missing
     * here yields null.
     */
    val vTable: Map<Int, String> by lazy {
        mapOf(
            20000 to "3",
            20005 to "4-",
            20008 to "4",
            20010 to "4+",
            20050 to "4+",
            20075 to "5-",
            20100 to "5",
            20110 to "5",
            20150 to "5",
            20170 to "5+",
            20200 to "5+",
            20210 to "5+",
            20250 to "5+",
            20270 to "6A",
            20300 to "6A",
            20310 to "6A+",
            20350 to "6A+",
            20370 to "6B",
            20400 to "6B",
            20410 to "6B+",
            20450 to "6B+",
            20470 to "6C",
            20500 to "6C",
            20510 to "6C+",
            20550 to "6C+",
            20570 to "7A",
            20600 to "7A",
            20610 to "7A",
            20650 to "7A+",
            20670 to "7A+",
            20700 to "7A+",
            20710 to "7A+",
            20750 to "7B",
            20770 to "7B",
            20800 to "7B",
            20810 to "7B+",
            20850 to "7B+",
            20870 to "7C",
            20900 to "7C",
            20910 to "7C",
            20950 to "7C+",
            20970 to "7C+",
            21000 to "7C+",
            21010 to "7C+",
            21050 to "8A",
            21070 to "8A",
            21100 to "8A",
            21110 to "8A",
            21150 to "8A+",
            21170 to "8A+",
            21200 to "8A+",
            21210 to "8A+",
            21250 to "8B",
            21270 to "8B",
            21300 to "8B",
            21310 to "8B",
            21350 to "8B+",
            21370 to "8B+",
            21400 to "8B+",
            21410 to "8B+",
            21450 to "8C",
            21470 to "8C",
            21500 to "8C",
            21510 to "8C",
            21550 to "8C+",
            21570 to "8C+",
            21600 to "8C+",
            vEnd to "?"
        )
    }

    /**
     * SA labels keyed like the other rock tables. 2800 gives "19", and any key not listed gives
     * null from labelFor.
     */
    val saTable: Map<Int, String> by lazy {
        mapOf(
            // generic
            800 to "1",
            900 to "2",
            950 to "5",
            // sa
            1000 to "6",
            1100 to "7",
            1200 to "8",
            1300 to "9",
            1400 to "10",
            1500 to "11",
            1600 to "12",
            1800 to "13",
            1900 to "13",
            2000 to "14",
            2100 to "15",
            2200 to "15",
            2300 to "16",
            2400 to "17",
            2500 to "17",
            2600 to "18",
            2700 to "18",
            2800 to "19",
            2900 to "19",
            3000 to "19",
            3100 to "20",
            3200 to "20",
            3300 to "20",
            3400 to "21",
            3500 to "21",
            4600 to "22",
            4700 to "22",
            4800 to "23",
            4900 to "23",
            5000 to "23",
            5100 to "24",
            5200 to "24",
            5300 to "24",
            5400 to "25",
            5500 to "25",
            6600 to "25",
            6700 to "25",
            6800 to "26",
            6900 to "26",
            7000 to "26",
            7100 to "27",
            7200 to "27",
            7300 to "27",
            7400 to "28",
            7500 to "28",
            8600 to "29",
            8700 to "29",
            8800 to "29",
            8900 to "30",
            9000 to "30",
            9100 to "30",
            9200 to "31",
            9300 to "31",
            9400 to "31",
            9500 to "32",
            10500 to "32",
            10600 to "32",
            10700 to "33",
            10900 to "33",
            11100 to "34",
            11150 to "34",
            11200 to "35",
            11300 to "35",
            11400 to "36",
            11500 to "36",
            11600 to "37",
            11700 to "37",
            11800 to "38",
            11900 to "38",
            12000 to "38",
            12100 to "39",
            12200 to "39",
            12300 to "40",
            ydsEnd to "?",
        )
    }

    /**
     * UIAA labels keyed like the other rock tables. The four keys 800 to 1000 all give "I", and
     * 2800 gives "VI+".
     */
    val uiaaTable: Map<Int, String> by lazy {
        mapOf(
            // generic
            800 to "I",
            900 to "I",
            950 to "I",
            // uiaa
            1000 to "I",
            1100 to "II",
            1200 to "II",
            1300 to "III",
            1400 to "IV",
            1500 to "IV+",
            1600 to "V",
            1800 to "V+",
            1900 to "V+",
            2000 to "VI-",
            2100 to "VI-",
            2200 to "VI-",
            2300 to "VI",
            2400 to "VI",
            2500 to "VI",
            2600 to "VI+",
            2700 to "VI+",
            2800 to "VI+",
            2900 to "VII-",
            3000 to "VII-",
            3100 to "VII",
            3200 to "VII",
            3300 to "VII+",
            3400 to "VII+",
            3500 to "VII+",
            4600 to "VII+",
            4700 to "VII+",
            4800 to "VIII-",
            4900 to "VIII-",
            5000 to "VIII-",
            5100 to "VIII-",
            5200 to "VIII-",
            5300 to "VIII",
            5400 to "VIII",
            5500 to "VIII",
            6600 to "VIII+",
            6700 to "VIII+",
            6800 to "VIII+",
            6900 to "VIII+",
            7000 to "VIII+",
            7100 to "IX-",
            7200 to "IX-",
            7300 to "IX",
            7400 to "IX",
            7500 to "IX",
            8600 to "IX+",
            8700 to "IX+",
            8800 to "IX+",
            8900 to "IX+",
            9000 to "X-",
            9100 to "X-",
            9200 to "X-",
            9300 to "X-",
            9400 to "X",
            9500 to "X",
            10500 to "X+",
            10600 to "X+",
            10700 to "X+",
            10900 to "X+",
            11100 to "XI-",
            11150 to "XI-",
            11200 to "XI-",
            11300 to "XI",
            11400 to "XI",
            11500 to "XI",
            11600 to "XI+",
            11700 to "XI+",
            11800 to "XII-",
            11900 to "XII-",
            12000 to "XII",
            12100 to "XII",
            12200 to "XII+",
            12300 to "XIII-",
            ydsEnd to "?",
        )
    }

    /**
     * Unlike the lazy lists above, this list is filled when the object is first used, which builds
     * allGrades at that moment. Its contents match allKeys, in ascending order.
     */
    val keys: List<Int> = allGrades.keys.toList()

    // Cuts the grade off at its first letter or +/- modifier.
    fun stripGradeSuffix(value: String): String =
        suffixPattern.find(value)?.let { value.removeRange(it.range.last, value.length) } ?: value

    /**
     * Chooses by band, checked from the lowest band upward. Keys up to ydsEnd use the rock
     * setting, including negative and sub-800 values, which find no entry and give null. Keys from
     * ydsEnd + 1 to vEnd use the boulder setting. Keys above vEnd always read allGrades, so 33000
     * gives "WI4" under any setting.
     */
    fun labelFor(grade: Int): String? = when {
        // The preference is read on every call, so a changed setting shows up on the next lookup
        // with nothing cached. This when has no else branch, so a new GradeSystem value needs its
        // own branch here to keep it exhaustive.
        grade <= ydsEnd -> when (AppPreferences.rockRating) {
            // YDS labels come straight from the master table, so 2800 gives "5.10a/b" here and
            // "6a+" under French.
            GradeSystem.YDS -> allGrades[grade]
            // Each of these lookups returns null for a key its table does not list.
            GradeSystem.French -> frenchTable[grade]
            GradeSystem.Aus -> ausTable[grade]
            GradeSystem.Sa -> saTable[grade]
            GradeSystem.UIAA -> uiaaTable[grade]
            GradeSystem.Uk -> ukTable[grade]
        }

        // This band also covers keys from 19001 to 19999, which have no entry in either table and
        // give null.
        grade <= vEnd -> when (AppPreferences.boulderRating) {
            // The USA setting shows the master labels, e.g. 20370 gives "V4-".
            BoulderGradeSystem.USA -> allGrades[grade]
            // Font reads vTable, so the same key 20370 gives "6B".
            BoulderGradeSystem.Font -> vTable[grade]
        }

        else -> allGrades[grade]
    }
}
