package com.drarolix.core.model

/** A fuel or energy transaction, as the fuel screen lists it. */
typealias TransactionDto = FuelTransaction
