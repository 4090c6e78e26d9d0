/*
 * Fills one card with a product's price, name and description, plus a status button whose look and
 * click behavior come from a DisplayState. The price comes from the first pricing phase of the
 * first subscription offer, or from the one-time purchase offer when there are no subscription
 * offers. The formatted price string is preferred, with a value computed from micros as a
 * fallback. The adapter creates holders through create and assigns the click callbacks on each
 * bind; the listeners call them only when clicked.
 */
package ui.subscription

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardItemBinding
import com.android.billingclient.api.ProductDetails
import com.ralvero.robotmon.ColorRes
import com.ralvero.robotmon.DrawableRes
import com.ralvero.robotmon.StringRes
import java.text.DecimalFormat

class SubscriptionViewHolder(private val binding: CardItemBinding) : RecyclerView.ViewHolder(binding.root) {
    companion object {
        fun create(parent: ViewGroup): SubscriptionViewHolder {
            // attachToRoot is false because RecyclerView adds item views to the parent itself.
            return SubscriptionViewHolder(CardItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }
    
    // Formats the price computed from micros
    private var priceFormat = DecimalFormat("#.##")
    
    var onItemClick: (String) -> Unit = {}
    var onButtonClick: () -> Unit = {}

    fun bind(productDetails: ProductDetails, displayState: SubscriptionAdapter.DisplayState) {
        Log.d("SubscriptionViewHolder", "Setting subscription for product: ${productDetails.productId}")
        Log.d("SubscriptionViewHolder", "Product name: ${productDetails.name}")
        Log.d("SubscriptionViewHolder", "Product description: ${productDetails.description}")
        Log.d("SubscriptionViewHolder", "Product type: ${productDetails.productType}")
        
        // Check if this is a subscription product or one-time purchase
        val isSubscription = productDetails.subscriptionOfferDetails?.isNotEmpty() == true
        Log.d("SubscriptionViewHolder", "Is subscription: $isSubscription")
        
        // Get price information - handle both subscription and one-time products
        val priceInfo = if (isSubscription) {
            // For subscription products
            val pricingPhase = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
            Log.d("SubscriptionViewHolder", "Subscription pricing phase: $pricingPhase")
            // A missing phase yields 0 micros and empty strings, so the fallback shows "0" with an
            // empty currency.
            Triple(
                pricingPhase?.priceAmountMicros ?: 0L,
                pricingPhase?.formattedPrice ?: "",
                pricingPhase?.priceCurrencyCode ?: ""
            )
        } else {
            // For one-time purchase products
            val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
            Log.d("SubscriptionViewHolder", "One-time purchase details: $oneTimeOffer")
            Triple(
                oneTimeOffer?.priceAmountMicros ?: 0L,
                oneTimeOffer?.formattedPrice ?: "",
                oneTimeOffer?.priceCurrencyCode ?: ""
            )
        }
        
        val (priceAmount, formattedPrice, currencyCode) = priceInfo
        Log.d("SubscriptionViewHolder", "Price info - micros: $priceAmount, formatted: '$formattedPrice', currency: '$currencyCode'")
        
        // Set price display - show formatted price if available, otherwise fall back to calculated price
        if (formattedPrice.isNotEmpty()) {
            binding.timeView.text = formattedPrice
            // Cleared explicitly because holders are recycled and could otherwise keep a currency
            // code from an earlier bind.
            binding.dateView.text = "" // No need for currency code since it's in formatted price
        } else {
            // Fallback to calculated price
            val calculatedPrice = priceAmount / 1000000.0
            // Example: 4990000 micros gives 4.99 and shows "4.99"; 5000000 shows "5", since "#"
            // drops trailing zeros; 1234567 shows "1.23".
            binding.timeView.text = priceFormat.format(calculatedPrice)
            binding.dateView.text = currencyCode
        }
        
        // Set up text gradient
        val shader = LinearGradient(
            0f, 0f, 0f, binding.timeView.lineHeight.toFloat(),
            Color.parseColor("#00E7FF"), // Light cyan top
            Color.parseColor("#2196F3"), // Blue bottom
            Shader.TileMode.REPEAT
        )
        binding.timeView.paint.shader = shader

        // Set valueView with product name
        val color = if (productDetails.productId == "user_plan_1") ColorRes.highlightText else ColorRes.defaultText
        binding.valueView.text = productDetails.name.replace(" (Robotmon)", "")
        binding.valueView.setTextColor(ContextCompat.getColor(itemView.context, color))

        // Set txtContent with the description and the label
        val robotmonLabel = itemView.context.getString(StringRes.robotmonLabel)
        // With a description the subtitle is the description, a newline and the label; otherwise
        // it is the label alone.
        val subtitleText = if (!productDetails.description.isNullOrEmpty()) {
            "${productDetails.description}\n$robotmonLabel"
        } else {
            robotmonLabel
        }
        binding.subtitleView.visibility = View.VISIBLE
        binding.subtitleView.text = subtitleText
        // The status view forwards every click, whatever the display state.
        binding.statusView.setOnClickListener {
            onButtonClick()
        }
        when {
            // Checked first, so a cancelled subscription offers resubscribe even if auto-renewing
            // is also true.
            displayState.isSubscribed && displayState.isCancelled -> {
                binding.titleView.setBackgroundResource(DrawableRes.buttonBackgroundCancelled)
                binding.titleView.setText(StringRes.resubscribe)
                binding.titleView.isEnabled = true
                // Each branch sets or clears this listener, so a recycled holder never keeps the
                // previous product's click.
                itemView.setOnClickListener {
                    onItemClick(productDetails.productId)
                }
            }
            // An active auto-renewing subscription disables the button and removes the item click.
            displayState.isSubscribed && displayState.isAutoRenewing -> {
                binding.titleView.setBackgroundResource(DrawableRes.iconLog)
                binding.titleView.setText(StringRes.subscribed)
                binding.titleView.isEnabled = false
                itemView.setOnClickListener(null) // Disable item click when already subscribed
            }
            else -> {
                // Also reached when subscribed but neither cancelled nor auto-renewing, e.g.
                // (true, false, false), which shows the subscribe button.
                binding.titleView.setBackgroundResource(DrawableRes.iconCircle)
                binding.titleView.setText(StringRes.subscribe)
                binding.titleView.isEnabled = true
                itemView.setOnClickListener {
                    onItemClick(productDetails.productId)
                }
            }
        }
    }
}
