/*
 * Enumerates the icon names, one constant per icon, so code choosing an icon picks from this fixed
 * set rather than passing free-form strings.
 */
package com.drarolix.ui.components

/** Names of the icon set. */
enum class GcIconKind {
    Gauge, Fuel, Zap, Wrench, Sparkles, ShieldAlert, Receipt, CalendarClock,
    ArrowRight, ArrowLeft, ArrowUp, ArrowDown, CheckCircle, Plus, Expand,
    Message, Bolt, Undo, Car, Window, Menu, LogOut, Shield,
    Search, Voice, Media, Calendar, Parts, Catalog, Inbound,
    Bell, Share, Chart, Settings,
    Pencil, Close, Comfort,
    Trash, Upload, Star, Refresh, Flag, Edit, Camera, ErrorCircle,
}
