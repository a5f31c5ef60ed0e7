/*
 * Client-side screen that shows calculation profiles received from the server as JSON, with a
 * newest-first list of runs on the left and wrapped detail text for the selected run on the right.
 * accept decodes each incoming payload and either opens a new screen or hands the snapshot to an
 * open one through update, which tries to keep the same run selected. Layout fields set in m_7856_
 * (top, bottom, divider) drive wrapping, row counts, hit testing and offset clamping, so they must
 * be set before rebuildDetails runs. The refresh button sends a request and stays disabled until
 * ProfilerRequestLimiter.INTERVAL_NANOS has passed.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics.client;

import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerSnapshot;
import com.zaldavo.ae2craftingoptimizer.diagnostics.network.ProfilerNetwork;
import com.zaldavo.ae2craftingoptimizer.diagnostics.network.ProfilerRequestLimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class ProfilerScreen extends Screen {
    /**
     * Each list row holds two text lines, drawn at y + 4 and y + 16.
     */
    private static final int ROW_HEIGHT = 30;
    private static final int LINE_HEIGHT = 11;
    private static final String NOTE = "CPU時間・待機・各フェーズは重複します（合計不可）。計算のみ、物理クラフト完了ではありません。";
    private ProfilerSnapshot snapshot;
    /**
     * Index into the list counted from the newest profile, so 0 is the most recent run.
     */
    private int selected;
    /**
     * recentOffset and detailOffset are the first visible row of each panel; clampOffsets keeps
     * them in range.
     */
    private int recentOffset;
    private int detailOffset;
    private int top;
    private int bottom;
    private int divider;
    /**
     * Wrapped detail lines for the selected profile, rebuilt whenever the selection, snapshot or
     * layout changes.
     */
    private List<FormattedCharSequence> details = List.of();
    private Button refresh;
    /**
     * lastRefresh and refreshed gate the refresh button; until the first refresh the time check is
     * skipped.
     */
    private long lastRefresh;
    private boolean refreshed;

    public ProfilerScreen(ProfilerSnapshot snapshot) {
        super(Component.m_237113_("ACO 計算プロファイラー"));
        this.snapshot = snapshot;
    }

    /**
     * Returns without effect when there is no player or connection, or when decoding throws a
     * RuntimeException. A payload with open false is dropped unless a ProfilerScreen is already
     * showing.
     */
    public static void accept(boolean open, byte[] json) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null) {
            return;
        }
        ProfilerSnapshot decoded;
        try {
            decoded = ProfilerSnapshot.decodeJson(json);
        } catch (RuntimeException ignored) {
            return;
        }
        if (open) {
            minecraft.m_91152_(new ProfilerScreen(decoded));
        } else if (minecraft.f_91080_ instanceof ProfilerScreen screen) {
            screen.update(decoded);
        }
    }

    @Override
    protected void m_7856_() {
        // The list panel is at least 110 px wide; at width 480 the divider sits at 160.
        divider = Math.max(110, f_96543_ / 3);
        // The note is wrapped to the same width as in m_88315_, so each wrapped line adds 11 px; a
        // note of 2 lines gives top = 70.
        top = 48 + f_96547_.m_92923_(Component.m_237113_(NOTE), Math.max(1, f_96543_ - 24)).size() * LINE_HEIGHT;
        // Leaves room for the buttons placed at height - 26.
        bottom = f_96544_ - 34;
        refresh = m_142416_(Button.m_253074_(Component.m_237113_("↻"), button -> refresh())
                .m_252987_(12, f_96544_ - 26, 24, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("更新")))
                .m_253136_());
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> m_7379_())
                .m_252987_(f_96543_ - 92, f_96544_ - 26, 80, 20)
                .m_253136_());
        // Must run after divider is set, because the wrap width depends on it.
        rebuildDetails();
    }

    private void refresh() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Only sends when the connection reports the remote side as present; otherwise the click
        // does nothing.
        if (connection != null && ProfilerNetwork.isRemotePresent(connection.m_104910_())) {
            ProfilerNetwork.requestRefresh();
            lastRefresh = System.nanoTime();
            refreshed = true;
            // m_86600_ re-enables the button once the request interval has elapsed.
            refresh.f_93623_ = false;
        }
    }

    @Override
    public void m_86600_() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Recomputed on each call, so losing the connection or remote support disables the button
        // even without a prior refresh.
        refresh.f_93623_ = connection != null
                && ProfilerNetwork.isRemotePresent(connection.m_104910_())
                && (!refreshed || System.nanoTime() - lastRefresh >= ProfilerRequestLimiter.INTERVAL_NANOS);
    }

    private void update(ProfilerSnapshot next) {
        // The order is read before the snapshot is replaced, because sample() reads the current
        // snapshot; the empty check keeps sample() from indexing an empty list.
        Long order = snapshot.profiles().isEmpty() ? null : sample().order();
        snapshot = next;
        selected = 0;
        if (order != null) {
            // i counts from the newest profile, matching the meaning of selected; if the old order
            // is absent, the selection falls back to the newest run.
            for (int i = 0; i < next.profiles().size(); i++) {
                if (next.profiles().get(next.profiles().size() - 1 - i).order() == order) {
                    selected = i;
                    break;
                }
            }
        }
        // recentOffset is not reset here, but rebuildDetails clamps it to the new profile count.
        detailOffset = 0;
        rebuildDetails();
    }

    // Profiles are stored oldest first; row 0 shows the newest one.
    private ProfilerSnapshot.Sample sample() {
        return snapshot.profiles().get(snapshot.profiles().size() - 1 - selected);
    }

    /**
     * Builds one of three outputs: a single line when measurement is unavailable, a single line
     * when there are no profiles, or the full breakdown for sample().
     */
    private void rebuildDetails() {
        List<String> lines = new ArrayList<>();
        if (!snapshot.available()) {
            lines.add("計測情報: 不明");
        } else if (snapshot.profiles().isEmpty()) {
            lines.add("記録なし");
        } else {
            ProfilerSnapshot.Sample sample = sample();
            Map.Entry<String, Long> largest = sample.largestMeasuredInterval();
            lines.add("最大の計測済み区間: " + (largest == null
                    ? "不明" : metricLabel(largest.getKey()) + " " + ProfilerSnapshot.nanosText(largest.getValue())));
            lines.add("原因の断定ではありません。VM区間は待機を含みます。");
            lines.add("ワールド読取待機 (worldWait): " + ProfilerSnapshot.nanosText(sample.nanos().get("worldWait")));
            lines.add("ワーカー CPU (workerCpu): " + ProfilerSnapshot.nanosText(sample.nanos().get("workerCpu")));
            lines.add("");
            lines.add("キャッシュヒット率: hits / (hits + misses)");
            for (String cache : List.of("producerCache", "programCache", "emitterCache", "inputCache", "remainderCache", "compile", "fuzzy")) {
                // Cache efficiency is shown only when the snapshot is detailed; otherwise a fixed
                // placeholder is listed for each cache.
                lines.add(cache + ": " + (snapshot.detailed() ? sample.cacheEfficiency(cache) : "不明"));
            }
            lines.add("");
            lines.add("注文: " + ProfilerSnapshot.countText(sample.order()));
            lines.add("出力: " + sample.output());
            lines.add("要求数: " + sample.requested());
            lines.add("結果: " + sample.outcome());
            lines.add("理由: " + sample.reason());
            lines.add("計算経路: " + sample.route());
            lines.add("最適化適格性: " + sample.eligibility());
            lines.add("フォールバック: " + sample.fallback());
            lines.add("");
            lines.add("時間（重複あり・合計不可）");
            // nanos and counters each get a placeholder line when empty, so their sections never
            // appear blank.
            if (sample.nanos().isEmpty()) lines.add("不明");
            sample.nanos().forEach((key, value) -> lines.add(metricLabel(key) + " (" + key + "): " + ProfilerSnapshot.nanosText(value)));
            lines.add("");
            lines.add("カウンター（詳細無効時は不明を含む）");
            if (sample.counters().isEmpty()) lines.add("不明");
            sample.counters().forEach((key, value) -> lines.add(key + ": " + ProfilerSnapshot.countText(value)));
        }
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (String line : lines) {
            // Blank strings become one empty row used as a spacer, instead of being passed to the
            // wrapper.
            if (line.isEmpty()) {
                wrapped.add(FormattedCharSequence.f_13691_);
            } else {
                // Wrap width is the detail panel interior, at least 1 px.
                wrapped.addAll(f_96547_.m_92923_(Component.m_237113_(line), Math.max(1, f_96543_ - divider - 30)));
            }
        }
        details = List.copyOf(wrapped);
        // The detail length changed, so detailOffset may now point past the end.
        clampOffsets();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280430_(f_96547_, f_96539_, 12, 10, 0xFFFFFF);
        String status = "計測: " + flag(snapshot.enabled())
                + "  詳細: " + flag(snapshot.detailed())
                + "  履歴: " + snapshot.profiles().size()
                + (!snapshot.available() ? "  不明" : "")
                + (snapshot.truncated() ? "  省略あり" : "");
        // The status text is cut to the screen width minus margins rather than wrapped.
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(status, f_96543_ - 24), 12, 24, 0xB7D6C5);
        int noteY = 37;
        // Wrapping must match the calculation in m_7856_, or the note would overlap the panels
        // starting at top.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(NOTE), Math.max(1, f_96543_ - 24))) {
            graphics.m_280648_(f_96547_, line, 12, noteY, 0xD3C69B);
            noteY += LINE_HEIGHT;
        }
        graphics.m_280488_(f_96547_, "直近の計算", 12, top - LINE_HEIGHT, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "詳細", divider + 10, top - LINE_HEIGHT, 0xFFFFFF);
        graphics.m_280509_(10, top, divider, bottom, 0xB014181B);
        graphics.m_280509_(divider + 6, top, f_96543_ - 10, bottom, 0xB014181B);
        // Clips list drawing to the left panel until m_280618_.
        graphics.m_280588_(10, top, divider, bottom);
        int visible = recentRows();
        for (int row = recentOffset; row < Math.min(snapshot.profiles().size(), recentOffset + visible); row++) {
            // Uses the same newest-first mapping as sample(), so row equals the selected index.
            ProfilerSnapshot.Sample sample = snapshot.profiles().get(snapshot.profiles().size() - 1 - row);
            int y = top + (row - recentOffset) * ROW_HEIGHT;
            if (row == selected) graphics.m_280509_(10, y, divider - 4, y + ROW_HEIGHT, 0xFF324E48);
            graphics.m_280488_(f_96547_, fit("#" + ProfilerSnapshot.countText(sample.order()) + " " + sample.outcome()), 14, y + 4, 0xFFFFFF);
            graphics.m_280488_(f_96547_, fit(sample.output()), 14, y + 16, 0xC0C8CC);
        }
        graphics.m_280618_();
        graphics.m_280588_(divider + 6, top, f_96543_ - 10, bottom);
        for (int row = detailOffset; row < Math.min(details.size(), detailOffset + detailRows()); row++) {
            graphics.m_280648_(f_96547_, details.get(row), divider + 10, top + 4 + (row - detailOffset) * LINE_HEIGHT, 0xE0E5E8);
        }
        graphics.m_280618_();
        // The list scrollbar sits inside the left panel's right edge; each bar is drawn only when
        // its content overflows.
        scrollbar(graphics, divider - 3, snapshot.profiles().size(), visible, recentOffset);
        scrollbar(graphics, f_96543_ - 13, details.size(), detailRows(), detailOffset);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * With divider 160 the limit is 135 px; longer text is cut to 126 px and gets an ellipsis
     * appended.
     */
    private String fit(String text) {
        int available = Math.max(1, divider - 25);
        return f_96547_.m_92895_(text) <= available ? text : f_96547_.m_92834_(text, Math.max(1, available - 9)) + "...";
    }

    private static String flag(boolean enabled) { return enabled ? "有効" : "無効"; }

    /**
     * Unknown keys are shown as the raw key.
     */
    private static String metricLabel(String key) {
        return switch (key) {
            case "elapsed" -> "経過";
            case "initializationQueue" -> "初期化キュー";
            case "workerQueue" -> "ワーカーキュー";
            case "stock" -> "在庫取得";
            case "prepare" -> "準備";
            case "vm" -> "VM区間（待機込み）";
            case "validate" -> "検証";
            case "finalize" -> "終了処理";
            case "vmActive" -> "VM活動";
            case "workerCpu" -> "ワーカーCPU";
            case "worldWait" -> "ワールド読取待機";
            case "exclusive" -> "排他読取区間";
            case "serverQueue" -> "サーバーキュー";
            case "serverWork" -> "サーバー処理";
            case "handoffBlocked" -> "引渡し待機";
            default -> key;
        };
    }

    private void scrollbar(GuiGraphics graphics, int x, int total, int visible, int offset) {
        // Returning when total <= visible also keeps the divisor total - visible above zero.
        if (total <= visible || bottom <= top) return;
        int height = bottom - top;
        // Example: height 200, visible 6, total 20 gives a 60 px thumb; at offset 7, y = top + 140
        // * 7 / 14 = top + 70.
        int thumb = Math.max(8, height * visible / total);
        int y = top + (height - thumb) * offset / (total - visible);
        graphics.m_280509_(x, top, x + 2, bottom, 0xFF343C41);
        graphics.m_280509_(x, y, x + 2, y + thumb, 0xFF9CAEB3);
    }

    /**
     * At least 1 row; a 200 px panel fits 6 list rows.
     */
    private int recentRows() { return Math.max(1, (bottom - top) / ROW_HEIGHT); }
    /**
     * Subtracts the 4 px top padding used when drawing; 200 px gives 17 detail lines.
     */
    private int detailRows() { return Math.max(1, (bottom - top - 4) / LINE_HEIGHT); }

    private void clampOffsets() {
        // When the content fits, the upper bound is negative and the offset becomes 0; for example
        // 3 profiles with 6 rows gives min(offset, -3), then 0.
        recentOffset = Math.max(0, Math.min(recentOffset, snapshot.profiles().size() - recentRows()));
        detailOffset = Math.max(0, Math.min(detailOffset, details.size() - detailRows()));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Events above or below the panels go to the default handler; inside the band the event is
        // consumed even in the gap between panels.
        if (mouseY < top || mouseY >= bottom) return super.m_6050_(mouseX, mouseY, delta);
        // Each wheel step moves 3 rows; a positive delta scrolls toward the top.
        if (mouseX >= 10 && mouseX < divider) recentOffset -= (int) Math.signum(delta) * 3;
        else if (mouseX >= divider + 6 && mouseX < f_96543_ - 10) detailOffset -= (int) Math.signum(delta) * 3;
        clampOffsets();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= 10 && mouseX < divider && mouseY >= top && mouseY < bottom) {
            // Example: top 70, mouseY 135, recentOffset 2 gives row 2 + 65 / 30 = 4.
            int row = recentOffset + (int) (mouseY - top) / ROW_HEIGHT;
            // Rejects clicks below the last profile and in the partial row space under the last
            // full visible row.
            if (row < snapshot.profiles().size() && row < recentOffset + recentRows()) {
                selected = row;
                detailOffset = 0;
                rebuildDetails();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Page keys move the details by one full page and are handled even when there are no
            // profiles.
            detailOffset += (key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1) * detailRows();
            clampOffsets();
            return true;
        }
        if (!snapshot.profiles().isEmpty() && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            // Up moves toward newer runs; the selection is clamped to the list bounds.
            selected = Math.max(0, Math.min(snapshot.profiles().size() - 1, selected + (key == GLFW.GLFW_KEY_UP ? -1 : 1)));
            // Scrolls the list just enough to keep the selection visible; with 6 rows and selected
            // 8, recentOffset becomes at least 3.
            recentOffset = Math.min(recentOffset, selected); recentOffset = Math.max(recentOffset, selected - recentRows() + 1);
            detailOffset = 0; rebuildDetails(); return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }
}
