package com.drarolix.core.obd
