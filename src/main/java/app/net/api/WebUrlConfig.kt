/*
 * Holds the base address of the app's H5 web pages and the page URLs built from it. WEB_BASE_URL
 * is picked once, when the companion is first used: a random entry of AppState.keys, or a fixed
 * debug or release address when there are none. Every page URL declared with val is built from
 * that value during the same initialization, so assigning WEB_BASE_URL later reaches only referer
 * and redEnvelopeUrl(), which read it on each call.
 */
package app.net.api

import app.call.common.AppConfig
import app.call.common.AppState
import app.util.randomElement

interface WebUrlConfig {
    companion object DEFAULT {
        /**
         * AppState.keys may be null; both null and empty lead to the fixed address chosen by
         * AppConfig.isDebugMode.
         */
        var WEB_BASE_URL = AppState.keys.run {
            if (isNullOrEmpty()) {
                if (AppConfig.isDebugMode) "https://testh5.company.example" else "https://h5.company.example"
            } else {
                randomElement()
            }
        }
        /**
         * Read from AppState once and not derived from WEB_BASE_URL.
         */
        var WEB_BASE_URL_LARK: String = AppState.officialWebsiteURL

        /** The Referer H5 pages are loaded with (payment pages check it): the current web base. */
        val referer: String
            get() = WEB_BASE_URL
        /**
         * 用户使用协议
         */
        val userAgreementUrl = "$WEB_BASE_URL/useragreement.html"

        /**
         * 数据中心
         */
        val statisticUrl = "$WEB_BASE_URL/statistic/index.html?userid="

        /**
         * 信用说明
         */
        val creditUrl = "$WEB_BASE_URL/statistic/credit.html"

        /**
         * Ends in an empty query value; callers append the kind to complete it.
         */
        val liveRankListUrl = "$WEB_BASE_URL/live/newranklist.html?kind="

        val allRankUrl = "$WEB_BASE_URL/live/allrank.html"

        val liveRankUrl = "$WEB_BASE_URL/live/newrank.html"

        val monthRankUrl = "$WEB_BASE_URL/live/monthrank.html"

        /**
         * Callers append the live id after the trailing '='.
         */
        val liveIndexUrl = "$WEB_BASE_URL/live/index.html?liveid="

        /**
         * Callers append the video key after the trailing '='.
         */
        val liveVideoUrl = "$WEB_BASE_URL/live/video.html?videokey="

        /** The live room's timed red envelope page. */
        fun redEnvelopeUrl() = "$WEB_BASE_URL/live/redpacket.html"
        /**
         * 网易个人引导
         */
        val neteasePersonGuideUrl = "$WEB_BASE_URL/lark/guideNeteasePerson.html"

        /**
         * qq个人引导
         */
        val qqPersonGuideUrl = "$WEB_BASE_URL/lark/guideQqPerson.html"

        /**
         * 网易引导
         */
        val neteaseGuideUrl = "$WEB_BASE_URL/lark/guideNetease.html"

        /**
         * qq引导
         */
        val qqGuideUrl = "$WEB_BASE_URL/lark/guideQq.html"

        /**
         * 充值页面
         */
        val rechargeUrl = "$WEB_BASE_URL/wallet/rechargeAndroid.html"

        /**
         * 谷粒说明
         */
        val grainUrl = "$WEB_BASE_URL/wallet/mygrain.html"

        /**
         * 账单
         */
        val walletDetailsUrl = "$WEB_BASE_URL/wallet/details.html"

        /**
         * 实名认证
         */
        val certificationUrl = "$WEB_BASE_URL/wallet/certification.html"

        // 登录 (built but not kept)
        init {
            val loginUrl = "$WEB_BASE_URL/login"
        }

        /**
         * 金融业务
         */
        val financeHelpUrl = "$WEB_BASE_URL/helptext/#/finance"

        /**
         * 抢红包
         */
        val grabMoneyUrl = "$WEB_BASE_URL/group/grabMoney.html"

        /**
         * 游戏规则
         */
        val gameRuleUrl = "$WEB_BASE_URL/lark/gameRule.html"

        val alternativeQaUrl = "$WEB_BASE_URL/statistic/alternativeQA.html"

        /**
         * 获取帮助
         */
        val helpUrl = "$WEB_BASE_URL/helptext/index.html"

        /**
         * 账号注销
         */
        val destroyUrl = "$WEB_BASE_URL/destroy"

        /**
         * A fixed address on its own host, not built from WEB_BASE_URL, and assignable at runtime.
         */
        var statementUrl = "https://product.example/statement.html"

    }
}
