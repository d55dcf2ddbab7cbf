/*
 * Handles the answer to the GetPositions request on the main thread, where RetrofitClient delivers
 * callbacks. A successful list replaces TradesRepository.mPositions in place and publishes it
 * through mPositionList. After the first fetch it re-attaches the stop-loss and take-profit
 * orders. It then asks AppManager to re-price the positions and init the net deals, notifies the
 * optional callback, and broadcasts GetOpenPositions and GetFS.
 */
package com.lanredor.arktrader.data.repository

import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.api.RequestCallBack
import com.lanredor.arktrader.data.global.DealStatus
import com.lanredor.arktrader.data.model.response.GetTradesResponse
import com.lanredor.arktrader.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetTrades(private val callback: RequestCallBack?) : Callback<GetTradesResponse> {
    override fun onResponse(
        call: Call<GetTradesResponse>,
        response: Response<GetTradesResponse>
    ) {
        // Only 200 and 201 count as success, so 204 or any other 2xx takes the error path;
        // errorBody() may be null there, which passes null to showError.
        val code = response.code()
        // Any status other than 200 or 201 shows the error, hands it to the callback's onFailure
        // and stops.
        if (code != 200 && code != 201) {
            AppManager.instance.showError(response.errorBody()?.string(),callback)
            return
        }

        // A null body or null data also ends here, with no callback.
        response.body()?.data?.let { mPos ->
                TradesRepository.mPositions.clear()
                // The list is filled in place, so anything holding the same list object sees the
                // new positions.
                TradesRepository.mPositions.addAll(mPos)
                // setValue must run on the main thread, which the callback executor ensures here.
                TradesRepository.mPositionList.value = TradesRepository.mPositions

                // On FETCHED_ONE, each position's manage-order list is emptied before
                // setManageOrdersForPositions runs. On FETCHED_NOTHING, the first response only
                // advances the status.
                if (TradesRepository.dealStatus == DealStatus.FETCHED_ONE) {
                    for (mDeal in TradesRepository.mPositions) {
                        mDeal.mManageOrdersList.clear() // Clear List
                    }
                    TradesRepository.setManageOrdersForPositions()
                } else if (TradesRepository.dealStatus == DealStatus.FETCHED_NOTHING) {
                    TradesRepository.dealStatus = DealStatus.FETCHED_ONE
                }
                // Cleared before the positions are re-priced, so the previous list's figure does
                // not remain.
                FSRepository.mFs.currentPL = 0.0
                AppManager.instance.updatePLCurrentPriceForAllPositions(true)
                AppManager.instance.initNetDeals()

                callback?.onSuccess()

                // Posted only after the callback has run.
                NotificationService.instance.postNotification(
                    "com.lanredor.arktrader.GetOpenPositions",
                    ""
                )
                NotificationService.instance.postNotification(
                    "com.lanredor.arktrader.GetFS",
                    ""
                )
        }
    }

    /**
     * Reached for transport failures or a body Gson cannot convert; showError gets a null
     * callback, so the callback's onFailure is called directly here.
     */
    override fun onFailure(call: Call<GetTradesResponse>, t: Throwable) {
        AppManager.instance.showError(t,null)
        callback?.onFailure(t)
    }
}
