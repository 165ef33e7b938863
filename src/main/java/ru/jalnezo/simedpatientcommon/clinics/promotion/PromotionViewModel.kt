package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.network.Api

/** The clinic's promotions and the story pictures loaded so far; held by the activity. */
class PromotionViewModel(application: Application) : AndroidViewModel(application) {
    // The strip's list; its entries get their banners one by one.
    private val promotions = MutableLiveData<List<Promotion?>>()
    private val contentItems = ConcurrentHashMap<Int, ImageBitmap>()

    fun getPromotions(): MutableLiveData<List<Promotion?>> = promotions

    /** One promotion with its banner and story items, from the server. */
    suspend fun loadPromotion(context: Context, clinicId: Int, promotionId: Int): Promotion = withContext(Dispatchers.IO) {
        Api.get(context, Api.path("promotion", "clinicId" to clinicId, "id" to promotionId))
    }

    /** loadPromotion for Java callers; the result or error comes on the main thread. */
    fun startHttpLoadingOnePromotion(context: Context, clinicId: Int, promotionId: Int, listener: OnAsynchronousProcessingChangesListener<Promotion>) {
        listener.onPreExecute()
        viewModelScope.launch {
            try {
                listener.onPostExecute(loadPromotion(context, clinicId, promotionId))
            } catch (e: Exception) {
                listener.onError(e)
            }
        }
    }

    /** The story item's picture: from the cache, else from the server (then cached); null on failure. */
    suspend fun loadPromotionContentItem(itemId: Int): ImageBitmap? = contentItems[itemId] ?: try {
        withContext(Dispatchers.IO) {
            val png = Api.bytes(getApplication(), Api.path("promotion/item/image", "itemId" to itemId))
            BitmapFactory.decodeByteArray(png, 0, png.size)?.asImageBitmap()
        }?.also { contentItems[itemId] = it }
    } catch (e: IOException) {
        Log.e("PromotionViewModel", e.toString())
        null
    }

    /** The story item's picture if it is loaded already. */
    fun getPromotionContentItem(itemId: Int): ImageBitmap? = contentItems[itemId]
}
