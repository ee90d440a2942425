/*
 * Builds a fixed demo car graph as plain data. node() fills in Ok health and severity 0.2 unless
 * they are given, and edge() links two nodes by id. demoCarGraph() puts both lists into one
 * OrganismGraph.
 */
package com.drarolix.ui.organism

// ---- Демонстраційний граф автомобіля ----

private fun node(
    id: String, label: String,
    health: NodeHealth = NodeHealth.Ok, sev: Float = 0.2f, pulse: Boolean = false,
) = OrganismNode(id, label, health, sev, pulse)

/**
 * Endpoints are node ids and must match an id in nodes, or the layout drops the edge.
 */
private fun edge(a: String, b: String, corr: Float, broken: Boolean = false) =
    OrganismEdge(a, b, corr, broken)

/**
 * Демонстраційний граф автомобіля з кількома аномаліями та розірваними зв'язками.
 */
fun demoCarGraph(): OrganismGraph {
    // List order gives each node its index and its start slot on the layout circle. MAP is the
    // only Critical and only pulsing node, the turbine is the only Watch node, and battery and
    // alternator are Idle.
    val nodes = listOf(
        node("throttle", "Дросель"),
        node("maf", "MAF"),
        node("map", "MAP", NodeHealth.Critical, 0.95f, pulse = true),
        node("intake_temp", "IAT"),
        node("turbo", "Турбіна", NodeHealth.Watch, 0.5f),
        node("wastegate", "Wastegate"),
        node("fuel_rail", "Пал. рейка"),
        node("injectors", "Форсунки"),
        node("fuel_trim", "Fuel Trim"),
        node("ignition", "Запалювання"),
        node("engine", "Двигун (RPM)", sev = 0.35f),
        node("knock", "Детонація"),
        node("o2_up", "O2 до кат."),
        node("catalyst", "Каталізатор"),
        node("o2_down", "O2 після кат."),
        node("egr", "EGR"),
        node("coolant", "Охолодження"),
        node("thermostat", "Термостат"),
        node("battery", "АКБ", NodeHealth.Idle),
        node("alternator", "Генератор", NodeHealth.Idle),
        node("tcu", "АКПП (TCU)"),
        node("wheels", "Швидкості коліс"),
    )
    // Every endpoint matches an id above, so the layout keeps all 22 edges. Both broken edges
    // touch map, and corr sets spring length: 0.9 rests at 56 and 0.45 at 101.
    val edges = listOf(
        edge("throttle", "maf", 0.9f),
        edge("maf", "map", 0.88f, broken = true),
        edge("map", "engine", 0.8f, broken = true),
        edge("intake_temp", "maf", 0.45f),
        edge("turbo", "map", 0.85f),
        edge("wastegate", "turbo", 0.78f),
        edge("engine", "turbo", 0.7f),
        edge("maf", "fuel_trim", 0.75f),
        edge("fuel_rail", "injectors", 0.85f),
        edge("injectors", "engine", 0.8f),
        edge("o2_up", "fuel_trim", 0.82f),
        edge("ignition", "engine", 0.85f),
        edge("knock", "ignition", 0.6f),
        edge("o2_up", "catalyst", 0.7f),
        edge("catalyst", "o2_down", 0.75f),
        edge("egr", "map", 0.5f),
        edge("engine", "coolant", 0.65f),
        edge("thermostat", "coolant", 0.7f),
        edge("alternator", "battery", 0.8f),
        edge("engine", "alternator", 0.6f),
        edge("engine", "tcu", 0.75f),
        edge("tcu", "wheels", 0.85f),
    )
    // No layout runs here; positions exist only once OrganismLayout is built from this graph.
    return OrganismGraph(nodes, edges)
}
