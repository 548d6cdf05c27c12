/*
 * Each test taps the first excursion's image and then its buy button to reach BuyFragment. It then
 * drives buying and restoring through BillingClient's shared companion state and checks the
 * PaperIO flags, the fragment stack and toasts.
 */
package quaririx.com.venice

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import quaririx.com.venice.ui.fragments.BuyFragment
import quaririx.com.venice.ui.fragments.FirstFragment
import quaririx.com.venice.ui.fragments.MainFragment
import quaririx.com.venice.ui.fragments.MapFragment
import quaririx.com.venice.utils.paper.PaperIO

/** Buying through the billing stand-in, from the intro of excursion 1. */
class BuyFragmentTest : AppTestBase() {

    @Before
    fun openBuy() {
        // Both live in BillingClient's companion object and outlive the activity, so each test
        // starts from an empty owned list and no paid flow.
        BillingClient.ownedPurchases.clear()
        BillingClient.nextPaidPurchase = null
        click(R.id.imageView1)
        click(R.id.btnBuyMainfragment)
        assertTrue(top is BuyFragment)
    }

    private fun purchase(sku: String) = Purchase("""{"productId":"$sku","purchaseToken":"token-$sku"}""", "signature")

    @Test
    fun anUnpaidFlowBuysNothingAndAnOwnedProductAsksToRestore() {
        // With no paid purchase set and nothing owned, the flow answers USER_CANCELED, so nothing
        // is stored and the screen stays.
        click(R.id.btnBuy1)
        assertFalse(PaperIO.isBoughtExc1)
        assertTrue(top is BuyFragment)

        // Now that the product is owned, the next flow answers ITEM_ALREADY_OWNED, which the app
        // reports as a toast.
        BillingClient.ownedPurchases.add(purchase("venice.new.com.iap"))
        click(R.id.btnBuy1)
        assertEquals(
            "Вы уже купили этот товар. Чтобы получить доступ, нажмите «Восстановить покупку»",
            ShadowToast.getTextOfLatestToast()
        )
        assertFalse(PaperIO.isBoughtExc1)
    }

    @Test
    fun aPaidFlowIsAcknowledgedAndOpensTheExcursionWithItsMapDialog() {
        // The SKU matches the flow started by btnBuy1, so the flow adds it to the owned list and
        // reports OK, and acknowledging its token then succeeds.
        BillingClient.nextPaidPurchase = purchase("venice.new.com.iap")
        click(R.id.btnBuy1)

        assertTrue(PaperIO.isBoughtExc1)
        assertFalse(PaperIO.isBoughtExc2)
        val screens = activity.supportFragmentManager.fragments
        assertEquals(listOf(FirstFragment::class, MainFragment::class, MapFragment::class), screens.map { it::class })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun restoreFindsNothingOrBothExcursions() {
        click(R.id.tvRestorePurchase)
        assertEquals("У Вас нет совершенных покупок на этой странице", ShadowToast.getTextOfLatestToast())

        // Owning only the second excursion's product is expected to unlock both excursions.
        BillingClient.ownedPurchases.add(purchase("venice2.new.com.iap"))
        click(R.id.tvRestorePurchase)
        assertTrue(PaperIO.isBoughtExc1)
        assertTrue(PaperIO.isBoughtExc2)
        assertTrue(top is MapFragment)
    }
}
