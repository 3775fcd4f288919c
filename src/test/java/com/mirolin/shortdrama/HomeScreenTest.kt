package com.mirolin.shortdrama

import org.junit.Test

class HomeScreenTest : AppTest() {
    @Test
    fun homeShowsTheServersVideos() {
        launch()
        waitForText("The CEO Falls for Me")
        waitForText("Sweetheart Cafe")
    }

    @Test
    fun secondTestStartsAfresh() {
        launch()
        waitForText("The CEO Falls for Me")
    }
}
