/*
 * Loads the country dialing-code list from a bundled JSON asset, shows it grouped by index key,
 * searches it and returns the chosen entry to the caller. loadCountryCodes parses on the IO
 * scheduler and builds the adapter on the main thread; searchCountry and selectCountry both read
 * that adapter, so they do nothing useful until loading has finished.
 */
package account.login.phone

import account.switcher.CountryCodeAdapter
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.rx.SchedulerProvider
import app.download.CommonUtils
import app.imageurl.BasePresenter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.data.user.CountryCode
import me.zennerel.user.account.activity.CountryCodeActivity
import okio.buffer
import okio.source
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

class CountryCodePresenter(activity: CountryCodeActivity) : BasePresenter<CountryCodeActivity>(activity) {

    /**
     * Null until loading succeeds; both search and selection go through it.
     */
    private var countryList: CountryCodeAdapter? = null

    fun loadCountryCodes() {
        // The Single emits one list per index key, in the same order as SORT_KEYS, which the
        // adapter also receives so each group index matches its key.
        disposables.add(Single.create(object : SingleOnSubscribe<List<MutableList<CountryCode>>> {
            override fun subscribe(emitter: SingleEmitter<List<MutableList<CountryCode>>>) {
                var inputStream: InputStream? = null
                try {
                    inputStream = view?.assets?.open("country_code.json")
                    if (inputStream != null) {
                        val source = inputStream.source().buffer()
                        val json = source.readUtf8()
                        source.close()

                        val root = JSONObject(json)
                        val childrenList = mutableListOf<MutableList<CountryCode>>()
                        for (key in CountryCodeActivity.SORT_KEYS) {
                            // Each key is looked up in lower case; a missing key makes
                            // getJSONArray throw, and the error path closes the screen.
                            val keyStr = key.lowercase(Locale.ROOT)
                            val list = root.getJSONArray(keyStr)
                            val children = mutableListOf<CountryCode>()
                            val size = list.length()
                            for (i in 0 until size) {
                                val obj = list.getJSONObject(i)
                                val countryCode = CountryCode()
                                // optString gives "" for a missing field, so one incomplete entry
                                // does not fail the whole list.
                                countryCode.country = obj.optString("country_name_cn")
                                countryCode.p_code = obj.optString("dialingcode")
                                countryCode.search_key = obj.optString("search_key")
                                children.add(countryCode)
                            }
                            childrenList.add(children)
                        }
                        emitter.onSuccess(childrenList)
                    }
                } catch (e: Exception) {
                    emitter.onError(e)
                } finally {
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }).compose(SchedulerProvider.ioToMain())
                .subscribe(object : Consumer<List<MutableList<CountryCode>>> {
                    override fun accept(childrenList: List<MutableList<CountryCode>>) {
                        view?.let {
                            countryList = CountryCodeAdapter(CountryCodeActivity.SORT_KEYS, childrenList, it)
                            it.bindAdapter(countryList!!)
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        view?.finish()
                    }
                }))
    }

    fun searchCountry(result: String) {
        // Only lower case is matched; an empty key after transformation does nothing.
        var searchKey = CommonUtils.transformChars(result)
        searchKey = searchKey.lowercase()
        if (TextUtils.isEmpty(searchKey)) {
            return
        }
        // Select the first country whose search key matches
        countryList?.children?.let {
            // Groups are scanned in order and items in order within each group, so the first hit
            // wins; for example a match in group 0 is chosen over one in group 3.
            for (i in 0..it.size - 1) {
                val subList = it[i]
                for (c in subList.indices) {
                    val countryCode = subList[c]
                    // The match is case-sensitive, so only lower-case parts of search_key can
                    // match the lower-cased query.
                    if (countryCode.search_key?.contains(searchKey, false) == true) {
                        view?.selectChild(i, c)
                        return
                    }
                }
            }
        }
    }

    fun selectCountry(groupPosition: Int, childPosition: Int) {
        // A bad position or an item that is not a CountryCode gives null; the screen then closes
        // with no result set.
        val countryCode = countryList?.getChild(groupPosition, childPosition) as? CountryCode
        val data = Intent()
        if (countryCode != null) {
            data.putExtra("country_name", countryCode.country)
            data.putExtra("country_code", countryCode.p_code)
            view?.setResult(Activity.RESULT_OK, data)
        }
        view?.finish()
    }
}
