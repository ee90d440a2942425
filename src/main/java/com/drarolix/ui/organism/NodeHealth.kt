package com.drarolix.ui.organism

/** Стан вузла. */
enum class NodeHealth { Idle, Ok, Watch, Critical }
