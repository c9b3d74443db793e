package com.galnebex.app.invoice

data class Invoice(
    val id: Long = 0,
    val batchId: Long,
    val imagePath: String,
    val amount: Double,
    val date: String,
    val number: String,
    val category: String,
    val note: String,
    val createdAt: Long = 0
)
