package dev.elsazo.advancement;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AdvancementTriggers {

    /**
     * Criterion name that every elsazo advancement granted here must define; grantAdvancement
     * awards only this one.
     */
    public static final String TRIGGER = "trigger";

    public static final String FIRST_BOOK = "first_book";
    public static final String LIBRARIAN = "librarian";
    public static final String FEED_CORE = "feed_core";
    public static final String THIEF = "thief";
    public static final String FENCE = "fence";
    public static final String WARD_UP = "ward_up";
    public static final String ALARM = "alarm";
    public static final String BREACH = "breach";
    public static final String HIJACK = "hijack";
    public static final String LANDLORD = "landlord";
    public static final String STARVED = "starved";
    public static final String MOVING_DAY = "moving_day";
    public static final String ALLY = "ally";
    public static final String DEFLECT = "deflect";

    private AdvancementTriggers() {}

    /**
     * Awards the TRIGGER criterion of elsazo:<path>, so "alarm" becomes elsazo:alarm. A path with
     * no loaded advancement is ignored without any error.
     */
    public static void grantAdvancement(ServerPlayer player, String path) {
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath("elsazo", path));
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, TRIGGER);
        }
    }
}
