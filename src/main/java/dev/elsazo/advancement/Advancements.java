package dev.elsazo.advancement;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Grants datapack advancements by hand; an unknown id is ignored. */
public final class Advancements {

    public static final String CRITERION = "trigger";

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

    private Advancements() {}

    /**
     * The id is resolved under the elsazo namespace, so pass only the path, e.g. FIRST_BOOK
     * becomes elsazo:first_book. Each such advancement needs a criterion named CRITERION.
     */
    public static void grant(ServerPlayer player, String id) {
        Advancement adv = player.f_8924_.m_129889_().m_136041_(
                ResourceLocation.fromNamespaceAndPath("elsazo", id));
        // A null lookup means no such advancement is loaded; the grant is skipped without error.
        if (adv != null) {
            player.m_8960_().m_135988_(adv, CRITERION);
        }
    }
}
