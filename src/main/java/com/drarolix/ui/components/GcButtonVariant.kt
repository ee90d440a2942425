/*
 * Lists three button style choices: Primary, Secondary and Ghost.
 */
package com.drarolix.ui.components

enum class GcButtonVariant { Primary, Secondary, Ghost }
