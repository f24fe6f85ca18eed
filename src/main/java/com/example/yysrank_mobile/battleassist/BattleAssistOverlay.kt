/*
 * Draws a draggable floating window over other apps that shows battle-assist data: a status badge,
 * round and score badges, predicted win rate, strategy and pick recommendations, and both lineups.
 * show() builds the view tree once, styles it from BattleAssistCaptureService and adds it to the
 * WindowManager. After that, updateTeams, updateFromSnapshot and updateStage rewrite text, and
 * each returns early while no root view exists. showIdle and showMessage switch to a single
 * status-badge mode, and updateFromSnapshot is skipped in that mode until showResult runs, which
 * updateTeams calls first. release removes the window and clears every view reference, so later
 * updates do nothing.
 */
package com.example.yysrank_mobile.battleassist

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.engine.LineupSnapshot
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.math.roundToInt

/**
 * Every view reference is nullable because the views exist only between show() and release(), and
 * every update method checks for them.
 */
class BattleAssistOverlay(private val context: Context) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    
    // 颜色配置
    private val blueColor = Color.parseColor("#409EFF")
    private val greenColor = Color.parseColor("#67C23A")
    private val orangeColor = Color.parseColor("#E6A23C")
    private val greyColor = Color.parseColor("#909399")
    /**
     * Replaced by applyStyle; createTextView reads sizeScale from it, so views built after a style
     * is stored pick up that scale immediately.
     */
    private var style = BattleAssistCaptureService.OverlayStyle()

    // UI 组件
    private var rootLayout: LinearLayout? = null
    /**
     * Created only when the app is debuggable, so in other builds updateStage sets nothing even
     * though it passes its root check.
     */
    private var stageText: TextView? = null  // 调试用：显示阶段和进度
    private var ourSideText: TextView? = null
    private var enemySideText: TextView? = null
    private var banText: TextView? = null
    private var winRateText: TextView? = null
    private var recommendText: TextView? = null
    private var formationText: TextView? = null
    private var ourRecommendText: TextView? = null
    private var enemyPredictText: TextView? = null

    // Loading 旋转标记
    private var winRateRow: LinearLayout? = null
    private var recommendRow: LinearLayout? = null
    private var ourRecommendRow: LinearLayout? = null
    private var enemyPredictRow: LinearLayout? = null
    private var winRateBar: ProgressBar? = null
    private var ourRecommendBar: ProgressBar? = null
    private var enemyPredictBar: ProgressBar? = null
    private var recommendBar: ProgressBar? = null
    private var statusText: TextView? = null
    private var statusRow: LinearLayout? = null
    private var recognizingText: TextView? = null
    private var detailRow: LinearLayout? = null

    private var stageIndexText: TextView? = null

    private var extraInfoText: TextView? = null

    /**
     * A null colour makes refreshBadges strip the badge background and padding instead of drawing
     * a coloured pill.
     */
    private var primaryBadgeColor: Int? = null
    private var secondaryBadgeColor: Int? = null

    /**
     * Assigned only at the end of show() and edited in place by handleDrag; applyStyle pushes it
     * to the window manager only when it is non-null.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    
    /**
     * Drag anchor recorded on ACTION_DOWN; each move is measured from these values rather than
     * from the previous move.
     */
    private var touchStartRawX = 0f
    private var touchStartRawY = 0f
    private var startWindowX = 0
    private var startWindowY = 0

    /**
     * The textSize set here is immediately replaced by scaleText with size times the current
     * scale, which also caps the width at 220dp scaled.
     */
    private fun createTextView(text: String, size: Float = 12f, color: Int = Color.WHITE): TextView {
        val tv = TextView(context)
        tv.text = text
        tv.setTextColor(color)
        tv.textSize = size
        tv.includeFontPadding = true
        scaleText(tv, size, style.sizeScale.toFloat())
        return tv
    }
    
    /** 超过 maxLen 时截断并追加省略号 */
    private fun ellipsize(text: String, maxLen: Int): String =
        if (text.length <= maxLen) text else text.take(maxLen) + "…"

    /**
     * Switches to result mode first, which also re-renders the stored recommendation, so calling
     * this alone is enough to leave the idle or message state.
     */
    fun updateTeams(
        snapshot: LineupSnapshot,
        leftYuhun: List<Int?>
    ) {
        if (rootLayout == null) {
            return
        }
        showResult()
        val leftNames = snapshot.leftNames.filter { it.isNotBlank() }
        val rightNames = snapshot.rightNames.filter { it.isNotBlank() }
        
        ourSideText?.text = "我方：${formatPlayers(snapshot, leftYuhun)}"
        // Blank right-side names are dropped, and an empty result shows a single "-".
        enemySideText?.text = "对方：${rightNames.ifEmpty { listOf("-") }.joinToString("、")}"
        banText?.text = "Ban：${snapshot.banNames.ifEmpty { listOf("-") }.joinToString("、")}"
        recognizingText?.text = if (snapshot.hasPassedRound()) "等待对方选择" else "识别中" 
        // After the round is passed, the badge turns orange with the waiting text; otherwise it
        // stays blue with the recognizing text.
        secondaryBadgeColor = if (snapshot.hasPassedRound()) orangeColor else blueColor
        refreshBadges() 
    }

    /**
     * Renders a recommendation, but only in result mode: while the status badge is visible (idle
     * or message), the call is logged and ignored.
     */
    fun updateFromSnapshot(snapshot: BattleAssistCaptureService.OverlayRecommendation) {
        if (rootLayout == null) {
            logEvent("battle_assist_overlay_update skipped=no_root")
            return
        }
        if (statusText?.visibility == View.VISIBLE) {
            logEvent("battle_assist_overlay_update skipped=idle")
            return
        }

        stageIndexText?.apply {
            text = "第${snapshot.round}手"
            // The round badge appears only for a positive round on a tier that shows
            // recommendations, so round 0 never shows "第0手".
            visibility = if (snapshot.round > 0 && snapshot.showRecommendation) View.VISIBLE else View.GONE
        }

        extraInfoText?.apply {
            text = snapshot.startScoreText ?: ""
            visibility = if (!snapshot.startScoreText.isNullOrBlank() && snapshot.showRecommendation) View.VISIBLE else View.GONE
        }

        // With recommendations hidden, the rows are collapsed and the method returns before
        // writing text, so the hidden views keep their previous contents.
        if (!snapshot.showRecommendation) {
            setDetailVisibility(View.GONE)
            logEvent("battle_assist_overlay_update hidden_by_tier")
            return
        }
        setDetailVisibility(View.VISIBLE)

        // winRate is a fraction: 0.537 becomes "53.7%", and zero or a negative value shows "-".
        winRateText?.text = if (snapshot.winRate > 0) {
            "预测胜率：${"%.1f".format(snapshot.winRate * 100)}%"
        } else {
            "预测胜率：-"
        }

        recommendRow?.visibility = if (snapshot.useStrategy) View.VISIBLE else View.GONE
        // When there are no names and an AI fallback is active, the list joins to an empty string,
        // so the label ends at the colon while the spinner stays visible; otherwise it shows "-".
        // The "(AI)" tag follows strategyLoading.
        recommendText?.text = "导图推荐${if (snapshot.strategyLoading) "(AI)" else ""}：${snapshot.strategyNames.ifEmpty { if (snapshot.strategyIsAiFallback) emptyList() else listOf("-") }.joinToString("、")}"
        formationText?.visibility =
            if (snapshot.useStrategy && snapshot.strategyRows.isNotEmpty()) View.VISIBLE else View.GONE
        // The joined lineup is cut to 70 characters plus an ellipsis, so a 90-character join
        // displays as 71 characters.
        formationText?.text = "导图阵容：${ellipsize(snapshot.strategyRows.ifEmpty { listOf("-") }.joinToString("、"), 70)}"
        
        // 为空时显示 - 占位
        ourRecommendText?.text = "我方推荐：${snapshot.ourNames.ifEmpty { listOf("-") }.joinToString("、")}"
        enemyPredictText?.text = "对方预测：${snapshot.enemyNames.ifEmpty { listOf("-") }.joinToString("、")}"

        // Runs after the texts are set, so while loading it overwrites the win rate and both pick
        // lines with bare labels next to spinners.
        updateLoadingState(
            loading = snapshot.loading,
            aiFallback = snapshot.strategyIsAiFallback
        )
        logEvent(
            "battle_assist_overlay_update rendered " +
                "loading=${snapshot.loading} " +
                "winRate=${snapshot.winRate} " +
                "strategy=${snapshot.strategyNames.joinToString("/")} " +
                "rows=${snapshot.strategyRows.joinToString("/")} " +
                "our=${snapshot.ourNames.joinToString("/")} " +
                "enemy=${snapshot.enemyNames.joinToString("/")}"
        )
    }

    /**
     * Walks the unfiltered left names so each index lines up with yuhunList; a missing or null
     * entry counts as 0 and adds no suffix. For names ["A", "", "B"] and yuhun [12, null], the
     * result is "A(name for 12, or 御魂12)、B".
     */
    private fun formatPlayers(
        lineup: LineupSnapshot,
        yuhunList: List<Int?>
    ): String {
        val parts = mutableListOf<String>()
        lineup.leftNames.forEachIndexed { index, name ->
            if (name.isNotBlank()) {
                val yuhunId = yuhunList.getOrElse(index) { 0 } ?: 0
                val yuhunName = if (yuhunId > 0) {
                    BattleAssistCaptureService.getNameById(yuhunId) ?: "御魂$yuhunId"
                } else null
                parts += if (yuhunName == null) name else "$name($yuhunName)"
            }
        }
        return parts.ifEmpty { listOf("-") }.joinToString("、")
    }

    fun updateStage(label: String, progress: Float) {
        if (rootLayout == null) return
        stageText?.text = if (label.isEmpty()) {
            "阶段：识别中"
        } else {
            // progress is a fraction, so 0.456 prints as "46%"; an empty label ignores progress
            // entirely.
            val percent = String.format("%.0f", progress * 100)
            "阶段：$label ${percent}%"
        }
    }

    private fun createProgressBar(): ProgressBar {
        return ProgressBar(context).apply {
            visibility = View.GONE
            isIndeterminate = true
        }
    }

    /**
     * The spinner gets LinearLayout.LayoutParams here (14dp square, 4dp start margin), which
     * scaleProgressBar later casts and edits.
     */
    private fun createRow(textView: TextView, progressBar: ProgressBar): LinearLayout {
        val density = context.resources.displayMetrics.density
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(textView)
            addView(
                progressBar,
                LinearLayout.LayoutParams(
                    (14 * density).roundToInt(),
                    (14 * density).roundToInt()
                ).apply {
                    marginStart = (4 * density).roundToInt()
                }
            )
        }
    }

    /**
     * Clears only the text fields that loading covers with a spinner; the strategy line keeps its
     * text.
     */
    private fun updateLoadingState(loading: Boolean, aiFallback: Boolean) {
        if (loading) {
            // 进入 loading 状态时，先清空所有文本；避免沿用上一手的“预测胜率”等字段
            winRateText?.text = "预测胜率："
            ourRecommendText?.text = "我方推荐："
            enemyPredictText?.text = "对方预测："
        }
        val barVisibility = if (loading) View.VISIBLE else View.GONE
        winRateBar?.visibility = barVisibility
        ourRecommendBar?.visibility = barVisibility
        enemyPredictBar?.visibility = barVisibility

        // 导图推荐条：loading 时显示，非 loading 时仅在 AI fallback 时显示
        recommendBar?.visibility = if (loading || aiFallback) View.VISIBLE else View.GONE
    }

    /**
     * Showing leaves the strategy row and lineup line alone, because updateFromSnapshot sets them
     * from useStrategy right after.
     */
    private fun setDetailVisibility(visibility: Int) {
        winRateRow?.visibility = visibility
        if (visibility != View.VISIBLE) {
            // 隐藏时一并隐藏导图推荐及其阵容；显示时由快照决定
            recommendRow?.visibility = visibility
            formationText?.visibility = visibility
        }
        ourRecommendRow?.visibility = visibility
        enemyPredictRow?.visibility = visibility
    }

    /**
     * The style is stored even before the root exists, so the next createTextView and show() use
     * it.
     */
    fun applyStyle(style: BattleAssistCaptureService.OverlayStyle) {
        this.style = style
        val root = rootLayout ?: return
        val density = context.resources.displayMetrics.density
        val scale = style.sizeScale.toFloat()
        val padding = (8 * density * scale).roundToInt()
        // Opacity scales a base alpha of 190: 1.0 gives 190, 0.5 gives 95, and the result is
        // clamped to 0..255.
        val alpha = (190 * style.opacity).roundToInt().coerceIn(0, 255)
        root.setPadding(padding, padding, padding, padding)
        root.setBackgroundColor(Color.argb(alpha, 20, 24, 31))

        stageText?.let { scaleText(it, 12f, scale) }
        statusText?.let { scaleText(it, 10f, scale) }
        recognizingText?.let { scaleText(it, 10f, scale) }
        stageIndexText?.let { scaleText(it, 10f, scale) }
        extraInfoText?.let { scaleText(it, 10f, scale) }
        // Badges are redrawn so that corner radius and padding follow the new scale.
        refreshBadges()

        winRateText?.let { scaleText(it, 12f, scale) }
        recommendText?.let { scaleText(it, 12f, scale) }
        formationText?.let { scaleText(it, 10f, scale) }
        ourRecommendText?.let { scaleText(it, 12f, scale) }
        enemyPredictText?.let { scaleText(it, 12f, scale) }
        winRateBar?.let { scaleProgressBar(it, scale) }
        ourRecommendBar?.let { scaleProgressBar(it, scale) }
        enemyPredictBar?.let { scaleProgressBar(it, scale) }
        recommendBar?.let { scaleProgressBar(it, scale) }

        ourSideText?.let { scaleText(it, 10f, scale) }
        enemySideText?.let { scaleText(it, 10f, scale) }
        banText?.let { scaleText(it, 10f, scale) }

        // On the first show() this is skipped because layoutParams is still null, which matters
        // because the view is not yet attached at that point.
        layoutParams?.let { windowManager.updateViewLayout(root, it) }
    }

    /**
     * textSize is in sp; maxWidth uses dp, e.g. density 3 and scale 1.2 give 792 px.
     */
    private fun scaleText(textView: TextView, baseSize: Float, scale: Float) {
        textView.textSize = baseSize * scale
        val density = textView.context.resources.displayMetrics.density
        textView.maxWidth = (220 * density * scale).roundToInt()
    }

    /**
     * The cast assumes the bar sits in a row built by createRow; density 2 and scale 1.5 give a 42
     * px square with a 12 px margin.
     */
    private fun scaleProgressBar(progressBar: ProgressBar, scale: Float) {
        val density = progressBar.resources.displayMetrics.density
        val size = (14 * density * scale).roundToInt()
        val params = progressBar.layoutParams as LinearLayout.LayoutParams
        params.width = size
        params.height = size
        params.marginStart = (4 * density * scale).roundToInt()
        progressBar.layoutParams = params
    }

    /**
     * Rounded rectangle with a 4dp scaled radius, 5dp scaled side padding, no vertical padding and
     * white text, whatever colour the view had before.
     */
    private fun styleBadge(textView: TextView, color: Int) {
        val scale = style.sizeScale.toFloat()
        val density = textView.context.resources.displayMetrics.density
        val drawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = (4 * density * scale).roundToInt().toFloat()
        }
        textView.background = drawable

        // 自定义内边距，左右边距紧凑
        val hPad = (5 * density * scale).roundToInt()
        // 上下内边距强制为零
        textView.setPadding(hPad, 0, hPad, 0)

        textView.setTextColor(Color.WHITE)
    }

    /**
     * The status and recognizing badges follow the nullable colour fields, while the round and
     * score badges always use green and grey.
     */
    private fun refreshBadges() {
        statusText?.let { view -> 
            primaryBadgeColor?.let { styleBadge(view, it) } ?: clearBadge(view) 
        }
        recognizingText?.let { view ->
            secondaryBadgeColor?.let { styleBadge(view, it) } ?: clearBadge(view)
        }
        
        stageIndexText?.let { styleBadge(it, greenColor) }
        extraInfoText?.let { styleBadge(it, greyColor) }
    }

    /**
     * Padding is cleared too, otherwise a plain message would keep the badge's side indentation.
     */
    private fun clearBadge(textView: TextView) {
        textView.background = null
        textView.setPadding(0, 0, 0, 0)
    }

    /**
     * A second call only restyles the existing window instead of adding another one.
     */
    fun show() {
        if (rootLayout != null) {
            applyStyle(BattleAssistCaptureService.overlayStyle)
            return
        }

        val density = context.resources.displayMetrics.density
        val isDebug = isDebuggable()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        stageText = if (isDebug) createTextView("阶段：等待识别") else null
        // Translucent white used for the secondary lines: the lineups, the ban list and the
        // strategy lineup.
        val secondaryTextColor = Color.argb(180, 255, 255, 255)

        statusText = createTextView("摸鱼中", 10f)
        statusRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(statusText)
        }
        
        // 识别中 badge 也使用小字体
        recognizingText = createTextView("识别中", 10f).apply { visibility = View.GONE }
        
        // 回合标记等
        stageIndexText = createTextView("第1手", 10f).apply { visibility = View.GONE }
        extraInfoText = createTextView("-", 10f).apply { visibility = View.GONE }
        
        detailRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(recognizingText)
            addView(stageIndexText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = (6 * density).roundToInt()
            })
            addView(extraInfoText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = (6 * density).roundToInt()
            })
        }

        ourSideText = createTextView("我方：-", 10f, secondaryTextColor)
        enemySideText = createTextView("对方：-", 10f, secondaryTextColor)
        banText = createTextView("Ban：-", 10f, secondaryTextColor)
        winRateText = createTextView("预测胜率：-")
        recommendText = createTextView("导图推荐：-")
        formationText = createTextView("导图阵容：-", 10f, secondaryTextColor)
        ourRecommendText = createTextView("我方推荐：-")
        enemyPredictText = createTextView("对方预测：-")
        winRateBar = createProgressBar()
        ourRecommendBar = createProgressBar()
        enemyPredictBar = createProgressBar()
        recommendBar = createProgressBar()
        winRateRow = createRow(winRateText!!, winRateBar!!)
        recommendRow = createRow(recommendText!!, recommendBar!!)
        ourRecommendRow = createRow(ourRecommendText!!, ourRecommendBar!!)
        enemyPredictRow = createRow(enemyPredictText!!, enemyPredictBar!!)

        stageText?.let { container.addView(it) }
        container.addView(statusRow)
        container.addView(detailRow)
        winRateRow?.let { container.addView(it) }
        recommendRow?.let { container.addView(it) }
        ourRecommendRow?.let { container.addView(it) }
        enemyPredictRow?.let { container.addView(it) }
        // 对局信息
        container.addView(ourSideText)
        container.addView(enemySideText)
        container.addView(banText)
        formationText?.let { container.addView(it) }

        // rootLayout is not assigned yet, so this hits the no_root guard and returns; showIdle
        // then sets the initial idle state.
        updateFromSnapshot(BattleAssistCaptureService.overlayRecommendation)
        showIdle()

        rootLayout = container
        applyStyle(BattleAssistCaptureService.overlayStyle)
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
        // older versions use TYPE_PHONE. The flags keep focus off the window, pass outside touches
        // through and allow it to extend past the screen edges.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        // With END gravity, x is the distance from the right edge: 12dp from the right and 48dp
        // from the top.
        params.gravity = Gravity.TOP or Gravity.END
        params.x = (12 * density).roundToInt()
        params.y = (48 * density).roundToInt()
        layoutParams = params

        container.setOnTouchListener { _, event ->
            handleDrag(event)
        }

        windowManager.addView(container, params)
    }

    /**
     * Grey "摸鱼中" badge with the detail and team lines hidden; because the status stays visible,
     * updateFromSnapshot ignores calls until showResult.
     */
    fun showIdle() {
        statusText?.text = "摸鱼中"; statusText?.visibility = View.VISIBLE; statusRow?.visibility = View.VISIBLE
        primaryBadgeColor = greyColor; detailRow?.visibility = View.GONE; secondaryBadgeColor = null
        refreshBadges()
        setDetailVisibility(View.GONE)
        ourSideText?.visibility = View.GONE; enemySideText?.visibility = View.GONE; banText?.visibility = View.GONE
    }

    /**
     * Hides the status badge before re-rendering, because updateFromSnapshot skips any call made
     * while it is visible.
     */
    fun showResult() { 
        statusText?.visibility = View.GONE; statusRow?.visibility = View.GONE; detailRow?.visibility = View.VISIBLE
        recognizingText?.visibility = View.VISIBLE; ourSideText?.visibility = View.VISIBLE; enemySideText?.visibility = View.VISIBLE; banText?.visibility = View.VISIBLE
        updateFromSnapshot(BattleAssistCaptureService.overlayRecommendation)
    }

    /**
     * Same layout as idle, but a null colour leaves the message as plain text without a badge.
     */
    fun showMessage(message: String) {
        statusText?.text = message; statusText?.visibility = View.VISIBLE; statusRow?.visibility = View.VISIBLE
        primaryBadgeColor = null; detailRow?.visibility = View.GONE; secondaryBadgeColor = null
        refreshBadges()
        setDetailVisibility(View.GONE); ourSideText?.visibility = View.GONE; enemySideText?.visibility = View.GONE; banText?.visibility = View.GONE
    }

    /**
     * Only removes a view that was added; clearing rootLayout makes every update method return
     * early. The stored style is kept.
     */
    fun release() {
        rootLayout?.let { windowManager.removeView(it) }
        rootLayout = null
        stageText = null; ourSideText = null; enemySideText = null; banText = null; winRateText = null; recommendText = null; formationText = null
        ourRecommendText = null; enemyPredictText = null; winRateRow = null; recommendRow = null; ourRecommendRow = null; enemyPredictRow = null
        winRateBar = null; ourRecommendBar = null; enemyPredictBar = null; recommendBar = null; statusText = null; statusRow = null
        recognizingText = null; detailRow = null; stageIndexText = null; extraInfoText = null; primaryBadgeColor = null; secondaryBadgeColor = null
        layoutParams = null
    }

    private fun isDebuggable(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Any Throwable from Crashlytics is swallowed, so logging can never interrupt rendering.
     */
    private fun logEvent(message: String) {
        try {
            FirebaseCrashlytics.getInstance().log(message)
        } catch (_: Throwable) {
        }
    }

    /**
     * Because x counts from the right edge, the horizontal delta is subtracted: starting at x=36,
     * a 50 px drag to the right gives x=-14 and moves the window right. Every event is consumed;
     * false is returned only when there are no layout params.
     */
    private fun handleDrag(event: MotionEvent): Boolean {
        val params = layoutParams ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartRawX = event.rawX; touchStartRawY = event.rawY; startWindowX = params.x; startWindowY = params.y; return true
            }
            MotionEvent.ACTION_MOVE -> {
                params.x = startWindowX - (event.rawX - touchStartRawX).roundToInt()
                params.y = startWindowY + (event.rawY - touchStartRawY).roundToInt()
                rootLayout?.let { windowManager.updateViewLayout(it, params) }
                return true
            }
        }
        return true
    }
}
