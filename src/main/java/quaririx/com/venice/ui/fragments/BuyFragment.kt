/*
 * Shows the buy screen for the excursion stored in PaperIO.selectedExcursion and connects its
 * buttons to in-app billing. On initialization it picks which buy buttons and description text to
 * show, starts a BillingClient, and once connected fills mSkuDetailsMap with product details;
 * launchBilling reads that map, so a buy tap before the asynchronous query finishes ends in the
 * error toast. Finished billing flows come back to onPurchasesUpdated, which acknowledges each
 * purchase, and acknowledgePurchase then records ownership in PaperIO and rebuilds the fragment
 * stack through openScreen. The restore link reads owned purchases through queryPurchases and
 * reaches the same navigation through showInfo.
 */
package quaririx.com.venice.ui.fragments

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.snackbar.Snackbar
import java.io.IOException
import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.MainActivityViewModel
import quaririx.com.venice.utils.Security
import quaririx.com.venice.utils.paper.PaperIO

/**
 * Acts as its own PurchasesUpdatedListener, registered in setupBilling, so the result of every
 * billing flow launched here comes back to onPurchasesUpdated.
 */
class BuyFragment : BaseFragment<MainActivityViewModel>(), PurchasesUpdatedListener {

    /**
     * Read from the "extra_fragment" argument. Only 1 and 2 change the activity header views when
     * going back; any other value, including the default 0, leaves them as they are.
     */
    private var movedFromFragment = 0
    /**
     * Set when the matching buy button is tapped. They are read only in the non-OK branch of
     * onPurchasesUpdated and cleared only there, when the attempted product is found among owned
     * purchases.
     */
    private var button1 = false
    private var button2 = false
    private var buttonTwo = false

    /**
     * Maps product id to SkuDetails. It stays empty until the querySkuDetails callback succeeds,
     * and launchBilling needs an entry for the id it launches.
     */
    private lateinit var mSkuDetailsMap: MutableMap<String, SkuDetails>
    /**
     * Null until setupBilling builds it. queryPurchases, launchBilling and querySkuDetails use
     * safe calls, while acknowledgePurchase dereferences it with !!.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Ownership flags filled by restorePurchase: excursion3 marks the combined product, excursion1
     * and excursion2 the single ones. localEx records that any of the three was found.
     */
    private var excursion3: Boolean = false
    private var excursion1: Boolean = false
    private var excursion2: Boolean = false
    private var localEx: Boolean = false

    override fun layout() = R.layout.fragment_buy_new

    companion object {
        @JvmStatic
        fun newInstance(keyFragment: String, fragment: Int): BuyFragment {
            val fragmentBuy = BuyFragment()
            fragmentBuy.arguments = Bundle().apply { putInt(keyFragment, fragment) }
            return fragmentBuy
        }
    }

    /**
     * Creates the map at construction, so querySkuDetails and launchBilling can use it before
     * initialization runs.
     */
    init {
        mSkuDetailsMap = HashMap()
    }

    override fun initialization(view: View, isFirstInit: Boolean) {
        try {
            // findViewById returns null when the activity has no such view, and setting visibility
            // on it then throws the NullPointerException that this catch ignores.
            baseActivity.findViewById<View>(R.id.tvBuy).visibility = View.GONE
        } catch (exp: NullPointerException) {

        }

        val btnBuy1: View = getView()!!.findViewById(R.id.btnBuy1)
        val btnBuy2: View = getView()!!.findViewById(R.id.btnBuy2)
        val btnBuyTwo: View = getView()!!.findViewById(R.id.btnBuyTwo)

        // Button visibility depends on the same selection as the texts below, so both must be read
        // from PaperIO before any purchase changes it.
        setButton(PaperIO.selectedExcursion, btnBuy1, btnBuy2, btnBuyTwo)
        // Only selections 1 and 2 replace the header and description; any other value keeps the
        // layout's own text.
        when (PaperIO.selectedExcursion) {
            1 -> {
                getView()!!.findViewById<TextView>(R.id.tvHeader).text = "Экскурсия Венеция за 1 день"
                getView()!!.findViewById<TextView>(R.id.tvText).text =
                    "Самое главное в Венеции в Вашем смартфоне даже без интернета и по цене нескольких чашек кофе.\n" +
                            "\n•   Готовая аудиоэкскурсия по Венеции на 1 день, охватывающая 60 главных достопримечательностей в центре города" +
                            "\n•   Аудиогид в Вашем смартфоне, содержащий множество интересных историй и фактов о городе, озвученных профессиональным диктором" +
                            "\n•   Карта с достопримечательностями, доступная без интернета" +
                            "\n•   Легко находите свое местоположение и ближайшие достопримечательности с помощью GPS-навигации даже при выключенном мобильном трафике" +
                            "\n\nАналогичная экскурсия с живым гидом в Венеции обойдется Вам не менее 120-180 Евро за 2-3 часа прогулки." +
                            "\n\nПоэтому аудиогид не только поможет Вам узнать главное о самых известных достопримечательностях, но и существенно экономить на экскурсиях при посещении города." +
                            "\n\nПолучите полный доступ прямо сейчас"
            }
            2 -> {
                getView()!!.findViewById<TextView>(R.id.tvHeader).text = "От Санта-Лючия до Сан-Марко"
                getView()!!.findViewById<TextView>(R.id.tvText).text =
                    "\nГотовая аудио экскурсия от вокзала до главной площади Венеции даже без интернета и дешевле 1 билета на речной трамвайчик.\n" +
                            "\n" +
                            "•  Удобная аудио экскурсия по Венеции, охватывающая 40 достопримечательностей и интересных историй на маршруте от вокзала Санта-Лючия до площади Сан-Марко\n" +
                            "• Аудиогид в Вашем смартфоне, содержащий множество интересных фактов и легенд о городе, озвученных профессиональным диктором\n" +
                            "• Карта с достопримечательностями, доступная без интернета. Скачайте 1 раз и наслаждайтесь прогулкой\n" +
                            "• Легко находите свое местоположение и ближайшие достопримечательности с помощью GPS-навигации даже при выключенном мобильном трафике\n" +
                            "\n" +
                            "Аналогичная экскурсия с живым индивидуальным гидом обойдется Вам не менее 120-180 Евро за 2-3 часа прогулки, а стандартный разовый билет для двух человек на речной трамвайчик без экскурсии – от 15 Евро.\n" +
                            "\n" +
                            "С аудио экскурсией Вы сможете исследовать маршрут самостоятельно и без затрат на транспорт.\n" +
                            "\n" +
                            "Поэтому аудиогид не только поможет Вам узнать Венецию гораздо лучше большинства туристов, но и существенно экономить при посещении города.\n" +
                            "\n" +
                            "Получите полный доступ прямо сейчас"
            }
        }

        initToolbar()

        arguments?.let {
            // getInt returns 0 when the key is absent, which leaves the header views untouched on
            // back.
            movedFromFragment = it.getInt("extra_fragment")
        }
        // Billing setup runs after the views are ready; a NullPointerException during setup shows
        // the error toast instead of crashing.
        try {
            setupBilling()
        } catch (exp: NullPointerException) {
            Toast.makeText(baseContext, "Произошла ошибка - попробуйте позже", Toast.LENGTH_LONG).show()
        }
        initListener(view)
    }

    private fun initListener(view: View) {
        getView()!!.findViewById<Button>(R.id.btnBuy1).setOnClickListener {
            loadFirstPurchase()
        }
        getView()!!.findViewById<Button>(R.id.btnBuy2).setOnClickListener {
            loadSecondPurchase()
        }
        getView()!!.findViewById<Button>(R.id.btnBuyTwo).setOnClickListener {
            // Unlike the other two buttons, this one launches the combined product no matter which
            // excursion is selected.
            buttonTwo = true
            launchBilling("venice2.new.com.iap")
        }
        // The free-user label is hidden while this screen is open; the back button and
        // onBackPressed restore it according to movedFromFragment.
        baseActivity.findViewById<View>(R.id.tvFreeUser).visibility = View.GONE
        baseActivity.findViewById<View>(R.id.rlBack).setOnClickListener {
            when (movedFromFragment) {
                1 -> {
                    baseActivity.findViewById<View>(R.id.tvMyPurchase).visibility = View.VISIBLE
                    baseActivity.findViewById<View>(R.id.tvFreeUser).visibility = View.VISIBLE
                }
                2 -> {
                    baseActivity.findViewById<View>(R.id.tvMyPurchase).visibility = View.GONE
                    baseActivity.findViewById<View>(R.id.tvFreeUser).visibility = View.GONE
                }
            }
            // onBackPressed repeats the same visibility switch before the base class handles
            // navigation.
            onBackPressed()
        }
        getView()!!.findViewById<TextView>(R.id.tvRestorePurchase).setOnClickListener {
            restorePurchase(view)
        }
    }

    /**
     * Uses the client's local purchase query, so without a connected client the list is empty and
     * the no-purchases toast is shown.
     */
    private fun restorePurchase(view: View) {

        baseActivity.findViewById<View>(R.id.llPurchase).visibility = View.GONE
        val purchases: List<Purchase> = queryPurchases()
        if (purchases.isNotEmpty()) {

            // One pass can set several flags; for example owning both single products sets
            // excursion1 and excursion2.
            for (i in purchases.indices) {
                val sku = purchases[i].sku

                if (TextUtils.equals("venice2.new.com.iap", sku)) {
                    localEx = true
                    excursion3 = true
                }
                if (TextUtils.equals("venice.new.com.iap", sku)) {
                    localEx = true
                    excursion1 = true
                }
                if (TextUtils.equals("venice1.new.com.iap", sku)) {
                    localEx = true
                    excursion2 = true
                }
            }
            if (!localEx) {
                Toast.makeText(baseContext, "У Вас нет совершенных покупок на этой странице", Toast.LENGTH_LONG).show()
            } else {
                // The message goes by priority: the combined product first, then excursion 1, then
                // excursion 2. Owning both single products shows the excursion 1 message, but
                // showInfo still marks both as bought.
                showInfo(
                    view,
                    when {
                        excursion3 -> "2 покупки восстановлены."
                        excursion1 -> "Покупка «Венеция за 1 день: \nСамый популярный маршрут» восстановлена."
                        excursion2 -> "Покупка «От Санта-Лючия до Сан-Марко» восстановлена."
                        else -> ""
                    },
                    PaperIO.selectedExcursion
                )
            }
        } else {
            Toast.makeText(baseContext, "У Вас нет совершенных покупок на этой странице", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copies the restore flags into PaperIO, shows a green snackbar, keeps the given excursion
     * selected, and replaces the back stack with FirstFragment as root, then MainFragment and
     * MapFragment added on top.
     */
    private fun showInfo(view: View, text: String, excursion: Int) {
        if (excursion1) {
            PaperIO.isBoughtExc1 = true
        }
        if (excursion2) {
            PaperIO.isBoughtExc2 = true
        }
        // The combined product unlocks both excursions, matching what acknowledgePurchase does for
        // the same id.
        if (excursion3) {
            PaperIO.isBoughtExc1 = true
            PaperIO.isBoughtExc2 = true
        }
        PaperIO.listSoundPath = arrayListOf()
        try {
            val snack =
                Snackbar.make(view, text, Snackbar.LENGTH_LONG)
            snack.setActionTextColor(Color.WHITE)
            val snackbarView = snack.view
            snackbarView.setBackgroundColor(Color.GREEN)
            snack.show()
        } catch (ex: InflateException) {

        }
        // The selection must be written before the new fragments are created.
        PaperIO.selectedExcursion = excursion
        fragmentManager.newRootFragment(FirstFragment())
        fragmentManager.addFragment(MainFragment.newInstance(true))
        fragmentManager.addFragment(MapFragment.newInstance(false))


    }

    /**
     * Sets the flag and hides llPurchase even when excursion 1 is selected, but starts billing
     * only when the selection is 2.
     */
    private fun loadSecondPurchase() {

        button2 = true

        baseActivity.findViewById<View>(R.id.llPurchase).visibility = View.GONE

        if (PaperIO.selectedExcursion == 2) {
            launchBilling("venice1.new.com.iap")
        }
    }

    /**
     * Same as loadSecondPurchase, but for excursion 1 and its product.
     */
    private fun loadFirstPurchase() {
        button1 = true
        baseActivity.findViewById<View>(R.id.llPurchase).visibility = View.GONE
        if (PaperIO.selectedExcursion == 1) {
            launchBilling("venice.new.com.iap")
        }
    }

    /**
     * Shows only the buy button of the selected excursion. The combined button is hidden once
     * either excursion is owned; otherwise it keeps the layout's visibility. Selections other than
     * 1 and 2 change nothing.
     */
    private fun setButton(selectedExcursion: Int, btnBuy1: View, btnBuy2: View, btnBuy3: View) {
        when (selectedExcursion) {
            1 -> {
                btnBuy1.visibility = View.VISIBLE
                btnBuy2.visibility = View.GONE
                if (PaperIO.isBoughtExc1 || PaperIO.isBoughtExc2) {
                    btnBuy3.visibility = View.GONE
                }
            }
            2 -> {
                btnBuy2.visibility = View.VISIBLE
                btnBuy1.visibility = View.GONE
                if (PaperIO.isBoughtExc1 || PaperIO.isBoughtExc2) {
                    btnBuy3.visibility = View.GONE
                }
            }
        }
    }

    /**
     * For 1 the purchase and free-user labels are shown again, for 2 both stay hidden; the base
     * class result is returned unchanged.
     */
    override fun onBackPressed(): Boolean {

        when (movedFromFragment) {
            1 -> {
                baseActivity.findViewById<View>(R.id.tvMyPurchase).visibility = View.VISIBLE
                baseActivity.findViewById<View>(R.id.tvFreeUser).visibility = View.VISIBLE
            }
            2 -> {
                baseActivity.findViewById<View>(R.id.tvMyPurchase).visibility = View.GONE
                baseActivity.findViewById<View>(R.id.tvFreeUser).visibility = View.GONE
            }
        }

        return super.onBackPressed()
    }

    override fun provideViewModel(
        viewModelFactory: ViewModelProvider.Factory
    ): MainActivityViewModel {
        // Gets the MainActivityViewModel through the factory supplied by the base class, scoped to
        // this fragment.
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }

    /**
     * With an OK result each purchase is acknowledged, which unlocks content and navigates. Any
     * other result, such as a cancel or an already-owned item, checks signatures of the known
     * products and then looks through owned purchases to tell the user about the product just
     * tried.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            purchases?.let {
                for (purchase in it) {
                    val purchaseToken = purchase.purchaseToken
                    val sku = purchase.sku

                    // Play Billing refunds a purchase that is never acknowledged, so
                    // acknowledgement happens for every purchase returned with OK.
                    acknowledgePurchase(purchaseToken, sku)
                }
            }
        } else {
            purchases?.let {
                for (purchase: Purchase in it) {
                    when (purchase.sku) {
                        "venice2.new.com.iap" -> {
                            val purchaseData: String = purchase.originalJson
                            val signature: String = purchase.signature
                            verifyValidSignature(purchaseData, signature)

                        }
                        "venice.new.com.iap" -> {
                            val purchaseData: String = purchase.originalJson
                            val signature: String = purchase.signature
                            verifyValidSignature(purchaseData, signature)
                        }
                        "venice1.new.com.iap" -> {
                            val purchaseData: String = purchase.originalJson
                            val signature: String = purchase.signature
                            verifyValidSignature(purchaseData, signature)
                        }
                    }
                }
            }

            // Tell the user when the item they tried to buy is already owned
            val purchases: List<Purchase> = queryPurchases()
            // Only the first true flag is checked, in the order combined, first, second. Example:
            // after tapping btnBuy1 for an owned excursion 1, button1 is true, the owned list
            // contains "venice.new.com.iap", the toast asks the user to restore, and button1 is
            // cleared.
            when {
                buttonTwo -> {
                    for (i in purchases.indices) {
                        val sku = purchases[i].sku
                        if (TextUtils.equals("venice2.new.com.iap", sku)) {
                            buttonTwo = false
                            Toast.makeText(baseContext, "Вы уже купили этот товар. Чтобы получить доступ, нажмите «Восстановить покупку»", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                button1 -> {
                    for (i in purchases.indices) {
                        val sku = purchases[i].sku
                        if (TextUtils.equals("venice.new.com.iap", sku)) {
                            button1 = false
                            Toast.makeText(baseContext, "Вы уже купили этот товар. Чтобы получить доступ, нажмите «Восстановить покупку»", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                button2 -> {
                    for (i in purchases.indices) {
                        val sku = purchases[i].sku
                        if (TextUtils.equals("venice1.new.com.iap", sku)) {
                            button2 = false
                            Toast.makeText(baseContext, "Вы уже купили этот товар. Чтобы получить доступ, нажмите «Восстановить покупку»", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the signature on a purchase and verifies that the purchase is valid.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Delegates to Security.verifyPurchase with the key constant; an IOException is logged and
        // counted as invalid.
        return try {
            Security.verifyPurchase(
                "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                signedData,
                signature
            )
        } catch (e: IOException) {
            Log.e("ContentValues", "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /**
     * The listener must be set before build so that billing results reach onPurchasesUpdated.
     * Connection is asynchronous, and only a successful setup loads product details; a disconnect
     * is only logged.
     */
    private fun setupBilling() {
        mBillingClient =
            BillingClient.newBuilder(baseContext).enablePendingPurchases().setListener(this).build()
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    // The result is discarded here; restorePurchase and onPurchasesUpdated run
                    // their own query.
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("onBillingSetupFinished", "NOT WORKS")
            }
        })
    }

    /**
     * Ownership and navigation change only after the acknowledgement succeeds; a failed
     * acknowledgement leaves PaperIO untouched. The combined product marks both excursions and
     * keeps the current selection, while each single product switches to its excursion.
     */
    private fun acknowledgePurchase(purchaseToken: String, sku: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                when (sku) {
                    "venice2.new.com.iap" -> {
                        PaperIO.isBoughtExc2 = true
                        PaperIO.isBoughtExc1 = true
                        openScreen(
                            false,
                            null
                        )
                    }
                    "venice.new.com.iap" -> {
                        PaperIO.isBoughtExc1 = true
                        openScreen(
                            true,
                            1
                        )
                    }
                    "venice1.new.com.iap" -> {
                        PaperIO.isBoughtExc2 = true
                        openScreen(
                            true,
                            2
                        )
                    }
                }
            }
        }
    }

    /**
     * With value true the integer must not be null, because it is unwrapped with !!. With false
     * the current selection, 1 or 2, is written back and the same stack is rebuilt; any other
     * selection leaves the screen as it is.
     */
    private fun openScreen(value: Boolean, integer: Int?) {
        if (value) {
            PaperIO.selectedExcursion = integer!!
            fragmentManager.newRootFragment(FirstFragment())
            fragmentManager.addFragment(MainFragment.newInstance(true))
            fragmentManager.addFragment(MapFragment.newInstance(false))
        } else {
            when (PaperIO.selectedExcursion) {
                1 -> {
                    PaperIO.selectedExcursion = 1
                    fragmentManager.newRootFragment(FirstFragment())
                    fragmentManager.addFragment(
                        MainFragment.newInstance(true)
                    )
                    fragmentManager.addFragment(MapFragment.newInstance(false))
                }
                2 -> {
                    PaperIO.selectedExcursion = 2
                    fragmentManager.newRootFragment(FirstFragment())
                    fragmentManager.addFragment(
                        MainFragment.newInstance(true)
                    )
                    fragmentManager.addFragment(MapFragment.newInstance(false))
                }
            }
        }
    }

    /**
     * Returns an empty list when the client is null or the query gives no list, so callers only
     * need to check for emptiness.
     */
    private fun queryPurchases(): List<Purchase> {
        val purchaseResult =
            mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        return purchaseResult?.purchasesList ?: emptyList()
    }

    /**
     * The !! throws when details for the id are missing, whether the query has not finished,
     * failed, or did not return that id, and the catch turns this into the error toast. A null
     * client launches nothing.
     */
    private fun launchBilling(skuId: String) {
        try {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetailsMap[skuId]!!)
                .build()

            mBillingClient?.launchBillingFlow(baseActivity as Activity, flowParams)
        } catch (nullPointer: NullPointerException) {
            Toast.makeText(baseContext, "Произошла ошибка - попробуйте позже", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Asks for details of all three products at once; only an OK response fills the map, and
     * entries with the same id are overwritten.
     */
    private fun querySkuDetails() {
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
        val skuList = ArrayList<String>()
        skuList.add("venice.new.com.iap")
        skuList.add("venice1.new.com.iap")
        skuList.add("venice2.new.com.iap")
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // The callback's first parameter is a BillingResult, so its response code is read from it.
        mBillingClient?.querySkuDetailsAsync(skuDetailsParamsBuilder.build()) { responseCode, skuDetailsList ->
            if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        val sku = skuDetails.sku
                        mSkuDetailsMap[sku] = skuDetails
                    }
                }
            }
        }
    }

    /**
     * Shows the action bar with only a back button and the centered title;
     * hideEmptyToolbarSpace(false) is called before the bar is configured.
     */
    private fun initToolbar() {

        toolbarSizeListener.hideEmptyToolbarSpace(false)

        baseActivity.actionBarView?.showActionBar(true)
        baseActivity.actionBarView?.showRightButton(false)
        baseActivity.actionBarView?.showLeftButton(true)
        baseActivity.actionBarView?.setupLeftButton(
            LayoutInflater.from(baseActivity).inflate(
                R.layout.ab_back,
                null
            )
        )
        baseActivity.actionBarView?.setupCenterText("Купить")
        baseActivity.actionBarView?.showCenterText(true)
    }
}
