package com.fushi.business.base.data.model.bean.orderMeal

/** One operation button of an order screen: its name and whether it shows. */
data class MealOptBean(val name: String, val show: Boolean = true)

/** Quick-meal order screen. */
val defaultQuickOptList = listOf("挂单", "取单", "整单备注", "整单折扣", "会员", "清空").map { MealOptBean(it) }

/** Full-meal order screen, before the order is placed. */
val defaultFullOptList = listOf("下单", "整单备注", "整单折扣", "会员", "清空").map { MealOptBean(it) }

/** Full-meal order once placed. */
val defaultFullOrderedOptList = listOf("加菜", "退菜", "催菜", "转台", "并台", "打印", "结账").map { MealOptBean(it) }
