package ru.jalnezo.medservice

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0)
    val server = ServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsServiceKindsAndTheFirstBranchFromTheServer() {
        rule.waitForText("Запись\nк врачу")
        rule.onNodeWithText("Запись на\nдиагностику").assertExists()
        rule.waitForText("Клиника на Садовой")
        rule.activity.saveScreen("target/home.png")
    }
}
