package com.zalvimex.mobile.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.zalvimex.mobile.MainActivity
import com.zalvimex.mobile.StubRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EdDebugTmpTest {
    private val stub = StubRule()
    private val seed = LedgerSeed(stub)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    @Test
    fun dump() {
        repeat(3) {
            Thread.sleep(3000)
            compose.waitForIdle()
            println("=== DUMP $it\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        }
    }
}
