/*
 * Fetches the category list and then the topic list with two blocking HTTP calls each time it is
 * subscribed to, nests each topic under the category whose id equals its catId, and emits the
 * category response once, followed by completion. create ignores the Bundle, and because
 * Observable.create is cold, every subscriber runs both requests again on the thread it subscribes
 * on.
 */
package com.dalneno.android.wefun.feature.main.home.module.data.remote.topic

import android.content.Context
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import com.dalneno.android.wefun.net.request.Requester
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse

class TopicListLoader : Requester<SizedArrayList<Category>> {
    override fun create(ctx: Context, bundle: Bundle?): Observable<HttpResponse<SizedArrayList<Category>>> {
        // A new TopicFetcher per call; the context is kept only for building the two requests.
        return Observable.create(TopicFetcher(ctx))
    }

    private class TopicFetcher(private val ctx: Context) : ObservableOnSubscribe<HttpResponse<SizedArrayList<Category>>> {

        /**
         * Runs synchronously; RxJava's create routes anything thrown here to onError instead of
         * onNext.
         */
        override fun subscribe(emitter: ObservableEmitter<HttpResponse<SizedArrayList<Category>>>) {
            val cateResponse = HttpManager.createBasicRequest(ctx)
                .baseUrl("http://content.example/action.ashx/themeaction/4011")
                .addParam("CataType","28")
                .addParam("ResType","75")
                .buildCall().executeTyped<SizedArrayList<Category>>(SizedArrayList::class.java)

            // When the category call yields no data the topic request is skipped, and the response
            // is still emitted with null data.
            cateResponse.data?.let { categories ->
                val buffer = StringBuffer("")
                for(i in 0 until categories.size) {
                    if(buffer.isNotEmpty())
                        buffer.append(",")

                    buffer.append(categories[i].id)
                }

                val topicResponse = HttpManager.createBasicRequest(ctx)
                    .baseUrl("http://content.example/action.ashx/themeaction/4031")
                    .addParam("CataType", "28")
                    .buildCall().executeTyped<SizedArrayList<Category.Topic>>(SizedArrayList::class.java)

                // attach each topic to the first category it belongs to
                for(topic in topicResponse.data ?: SizedArrayList<Category.Topic>()) {
                    // A topic whose catId matches no category is dropped, and a null topic list
                    // leaves every category without topics.
                    for(category in categories) {
                        if(category.id == topic.catId) {
                            category.addTopic(topic)
                            break
                        }
                    }
                }
            }

            // The emitted value is the category response itself, its categories changed in place
            // to carry their topics.
            emitter.onNext(cateResponse)
            emitter.onComplete()
        }
    }
}
