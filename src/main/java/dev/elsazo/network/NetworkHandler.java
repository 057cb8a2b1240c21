/*
 * Builds one Forge SimpleChannel and registers 54 message types on it, each with an encoder, a
 * decoder and a handler run on the main thread. init() numbers them with a single counter, so the
 * two directions share one id space: the 33 server-to-client messages take ids 0 to 32 and the 21
 * client-to-server messages follow as 33 to 53. init() must run before anything is sent, including
 * the UuidPacket that syncPlayer pushes to a single player.
 */
package dev.elsazo.network;

import dev.elsazo.bloom.BloomSyncPacket;
import dev.elsazo.bloom.NovaTransferPacket;
import dev.elsazo.bloom.StarbloomUpgradePacket;
import dev.elsazo.boss.BossEffectPacket;
import dev.elsazo.boss.BossStatePacket;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.event.BloodMoonEvent;
import dev.elsazo.gadget.RecallCrystal;
import dev.elsazo.guild.GuildActionPacket;
import dev.elsazo.guild.GuildListPacket;
import dev.elsazo.guild.GuildPacket;
import dev.elsazo.guild.GuildPerkPacket;
import dev.elsazo.guild.GuildWaypointPacket;
import dev.elsazo.market.MarketSyncPacket;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.storage.StorageSyncPacket;
import dev.elsazo.storage.VaultActionPacket;
import dev.elsazo.trade.TradeMessagePacket;
import dev.elsazo.ultima.rift.PlayerSyncPacket;
import dev.elsazo.ultima.rift.RiftActionPacket;
import dev.elsazo.ultima.rift.RiftAttackPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one network channel. Every packet the mod sends, in either direction, goes through
 * CHANNEL and is registered in init().
 */
public final class NetworkHandler {

    /**
     * The predicates on CHANNEL compare this exact string, so changing it after the message list
     * or a packet's wire layout changes keeps peers that still carry the old value from joining
     * the channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Both sides accept only an exactly equal version, so clients and servers with different
     * PROTOCOL_VERSION values cannot share this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("elsazo", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Only static members are used, and the private constructor keeps instances from being made.
     */
    private NetworkHandler() {}

    /** Called once from common setup. */
    public static void init() {
        // IDs come from registration order, starting at 0. Both sides must register in the same
        // order, so new messages belong at the end.
        int id = 0;

        // Server to client.
        CHANNEL.messageBuilder(UuidPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(UuidPacket::write).decoder(UuidPacket::read)
                .consumerMainThread(UuidPacket::handle).add();
        // Id 1. The counter was read as 0 for UuidPacket above and post-incremented, so each call
        // takes the current value and then bumps it by one.
        CHANNEL.messageBuilder(ClientSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientSyncPacket::write).decoder(ClientSyncPacket::read)
                .consumerMainThread(ClientSyncPacket::handle).add();
        // Id 2. Each registration ties a class to its write method, read method and handler, and
        // send() looks up the id by the message's class.
        CHANNEL.messageBuilder(ProjectESyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ProjectESyncPacket::write).decoder(ProjectESyncPacket::read)
                .consumerMainThread(ProjectESyncPacket::handle).add();
        // Id 3. consumerMainThread hands each handler off to the main game thread and marks the
        // packet handled, so the handlers need not queue that work themselves.
        CHANNEL.messageBuilder(BlockDataPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BlockDataPacket::write).decoder(BlockDataPacket::read)
                .consumerMainThread(BlockDataPacket::handle).add();
        // Id 4.
        CHANNEL.messageBuilder(SettingsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SettingsPacket::write).decoder(SettingsPacket::read)
                .consumerMainThread(SettingsPacket::handle).add();
        // Id 5. Its nested RaidLogRequest type is registered client-to-server as id 35, so the two
        // ends of that exchange carry different ids.
        CHANNEL.messageBuilder(RaidLogResponsePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RaidLogResponsePacket::write).decoder(RaidLogResponsePacket::read)
                .consumerMainThread(RaidLogResponsePacket::handle).add();
        // Id 6. Some classes name their methods encode and decode instead of write and read; the
        // builder only needs methods of the right shape, whatever their names.
        CHANNEL.messageBuilder(ListSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ListSyncPacket::encode).decoder(ListSyncPacket::decode)
                .consumerMainThread(ListSyncPacket::handle).add();
        // Id 7.
        CHANNEL.messageBuilder(PlayerDataPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerDataPacket::encode).decoder(PlayerDataPacket::decode)
                .consumerMainThread(PlayerDataPacket::handle).add();
        // Id 8.
        CHANNEL.messageBuilder(ClientRenderPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientRenderPacket::encode).decoder(ClientRenderPacket::decode)
                .consumerMainThread(ClientRenderPacket::handle).add();
        // Id 9.
        CHANNEL.messageBuilder(TimedEffectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TimedEffectPacket::encode).decoder(TimedEffectPacket::decode)
                .consumerMainThread(TimedEffectPacket::handle).add();
        // Id 10.
        CHANNEL.messageBuilder(ScanDataPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ScanDataPacket::write).decoder(ScanDataPacket::read)
                .consumerMainThread(ScanDataPacket::handle).add();
        // Id 11.
        CHANNEL.messageBuilder(FlagPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlagPacket::write).decoder(FlagPacket::read)
                .consumerMainThread(FlagPacket::handle).add();
        // Id 12. DroneSlotPacket goes to the client, while DronePacket, id 37, goes the other way.
        CHANNEL.messageBuilder(DroneSlotPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DroneSlotPacket::write).decoder(DroneSlotPacket::read)
                .consumerMainThread(DroneSlotPacket::handle).add();
        // Id 13.
        CHANNEL.messageBuilder(MenuSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MenuSyncPacket::write).decoder(MenuSyncPacket::read)
                .consumerMainThread(MenuSyncPacket::handle).add();
        // Id 14.
        CHANNEL.messageBuilder(BeamEffectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BeamEffectPacket::encode).decoder(BeamEffectPacket::decode)
                .consumerMainThread(BeamEffectPacket::handle).add();
        // Id 15.
        CHANNEL.messageBuilder(ArmorStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArmorStatePacket::encode).decoder(ArmorStatePacket::decode)
                .consumerMainThread(ArmorStatePacket::handle).add();
        // Id 16. StellarSelectPacket, id 17, also goes to the client, and StellarTogglePacket is
        // sent to the server as id 39.
        CHANNEL.messageBuilder(StellarSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StellarSyncPacket::write).decoder(StellarSyncPacket::read)
                .consumerMainThread(StellarSyncPacket::handle).add();
        // Id 17.
        CHANNEL.messageBuilder(StellarSelectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StellarSelectPacket::encode).decoder(StellarSelectPacket::decode)
                .consumerMainThread(StellarSelectPacket::handle).add();
        // Id 18. BountyActionPacket, id 42, travels the opposite way.
        CHANNEL.messageBuilder(BountyListPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BountyListPacket::write).decoder(BountyListPacket::read)
                .consumerMainThread(BountyListPacket::handle).add();
        // Id 19. ShopActionPacket is id 43 in the client-to-server group.
        CHANNEL.messageBuilder(ShopSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopSyncPacket::write).decoder(ShopSyncPacket::read)
                .consumerMainThread(ShopSyncPacket::handle).add();
        // Id 20. Classes with no import in this file, such as UuidPacket or ShopSyncPacket, live
        // in dev.elsazo.network itself; this one comes from dev.elsazo.bloom.
        CHANNEL.messageBuilder(BloomSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BloomSyncPacket::write).decoder(BloomSyncPacket::read)
                .consumerMainThread(BloomSyncPacket::handle).add();
        // Id 21. A nested class registers exactly like a top-level one.
        CHANNEL.messageBuilder(RecallCrystal.RecallSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RecallCrystal.RecallSyncPacket::encode).decoder(RecallCrystal.RecallSyncPacket::decode)
                .consumerMainThread(RecallCrystal.RecallSyncPacket::handle).add();
        // Id 22. The four guild messages to the client take ids 22 to 25, and GuildActionPacket
        // goes to the server as id 50.
        CHANNEL.messageBuilder(GuildPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildPacket::encode).decoder(GuildPacket::decode)
                .consumerMainThread(GuildPacket::handle).add();
        // Id 23.
        CHANNEL.messageBuilder(GuildListPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildListPacket::write).decoder(GuildListPacket::read)
                .consumerMainThread(GuildListPacket::handle).add();
        // Id 24.
        CHANNEL.messageBuilder(GuildPerkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildPerkPacket::write).decoder(GuildPerkPacket::read)
                .consumerMainThread(GuildPerkPacket::handle).add();
        // Id 25.
        CHANNEL.messageBuilder(GuildWaypointPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildWaypointPacket::write).decoder(GuildWaypointPacket::read)
                .consumerMainThread(GuildWaypointPacket::handle).add();
        // Id 26. VaultActionPacket, id 51, is the storage message sent to the server.
        CHANNEL.messageBuilder(StorageSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StorageSyncPacket::write).decoder(StorageSyncPacket::read)
                .consumerMainThread(StorageSyncPacket::handle).add();
        // Id 27. RiftActionPacket and RiftAttackPacket, from the same package, are 46 and 47 in
        // the client-to-server group.
        CHANNEL.messageBuilder(PlayerSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerSyncPacket::encode).decoder(PlayerSyncPacket::decode)
                .consumerMainThread(PlayerSyncPacket::handle).add();
        // Id 28.
        CHANNEL.messageBuilder(TradeMessagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TradeMessagePacket::encode).decoder(TradeMessagePacket::decode)
                .consumerMainThread(TradeMessagePacket::handle).add();
        // Id 29. BossStatePacket, from the same package, is registered client-to-server as id 52.
        CHANNEL.messageBuilder(BossEffectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BossEffectPacket::write).decoder(BossEffectPacket::read)
                .consumerMainThread(BossEffectPacket::handle).add();
        // Id 30. Its nested SearchPacket is the last message registered, id 53.
        CHANNEL.messageBuilder(MarketSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketSyncPacket::encode).decoder(MarketSyncPacket::decode)
                .consumerMainThread(MarketSyncPacket::handle).add();
        // Id 31.
        CHANNEL.messageBuilder(MiningWorld.ReturnInfo.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MiningWorld.ReturnInfo::encode).decoder(MiningWorld.ReturnInfo::decode)
                .consumerMainThread(MiningWorld.ReturnInfo::handle).add();
        // Id 32, the last server-to-client message. A message added right after this one instead
        // of at the end of init() would take 33 and push every client-to-server id up by one.
        CHANNEL.messageBuilder(BloodMoonEvent.Packet.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BloodMoonEvent.Packet::encode).decoder(BloodMoonEvent.Packet::decode)
                .consumerMainThread(BloodMoonEvent.Packet::handle).add();

        // Client to server.
        CHANNEL.messageBuilder(CoreSettingsPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CoreSettingsPacket::write).decoder(CoreSettingsPacket::read)
                .consumerMainThread(CoreSettingsPacket::handle).add();
        // Id 34. CoreSettingsPacket just above took 33, the first client-to-server id.
        CHANNEL.messageBuilder(CoreUpdatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CoreUpdatePacket::write).decoder(CoreUpdatePacket::read)
                .consumerMainThread(CoreUpdatePacket::handle).add();
        // Id 35.
        CHANNEL.messageBuilder(RaidLogResponsePacket.RaidLogRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RaidLogResponsePacket.RaidLogRequest::write).decoder(RaidLogResponsePacket.RaidLogRequest::read)
                .consumerMainThread(RaidLogResponsePacket.RaidLogRequest::handle).add();
        // Id 36.
        CHANNEL.messageBuilder(RefreshMenuPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RefreshMenuPacket::write).decoder(RefreshMenuPacket::read)
                .consumerMainThread(RefreshMenuPacket::handle).add();
        // Id 37.
        CHANNEL.messageBuilder(DronePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DronePacket::write).decoder(DronePacket::read)
                .consumerMainThread(DronePacket::handle).add();
        // Id 38.
        CHANNEL.messageBuilder(CelestialArtPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CelestialArtPacket::encode).decoder(CelestialArtPacket::decode)
                .consumerMainThread(CelestialArtPacket::handle).add();
        // Id 39.
        CHANNEL.messageBuilder(StellarTogglePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StellarTogglePacket::encode).decoder(StellarTogglePacket::decode)
                .consumerMainThread(StellarTogglePacket::handle).add();
        // Id 40.
        CHANNEL.messageBuilder(ContractActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ContractActionPacket::write).decoder(ContractActionPacket::read)
                .consumerMainThread(ContractActionPacket::handle).add();
        // Id 41.
        CHANNEL.messageBuilder(PickaxeSettingsPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PickaxeSettingsPacket::write).decoder(PickaxeSettingsPacket::read)
                .consumerMainThread(PickaxeSettingsPacket::handle).add();
        // Id 42.
        CHANNEL.messageBuilder(BountyActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BountyActionPacket::encode).decoder(BountyActionPacket::decode)
                .consumerMainThread(BountyActionPacket::handle).add();
        // Id 43.
        CHANNEL.messageBuilder(ShopActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShopActionPacket::write).decoder(ShopActionPacket::read)
                .consumerMainThread(ShopActionPacket::handle).add();
        // Id 44.
        CHANNEL.messageBuilder(SoulChestActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SoulChestActionPacket::write).decoder(SoulChestActionPacket::read)
                .consumerMainThread(SoulChestActionPacket::handle).add();
        // Id 45.
        CHANNEL.messageBuilder(UltimaModePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UltimaModePacket::encode).decoder(UltimaModePacket::decode)
                .consumerMainThread(UltimaModePacket::handle).add();
        // Id 46.
        CHANNEL.messageBuilder(RiftActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RiftActionPacket::encode).decoder(RiftActionPacket::decode)
                .consumerMainThread(RiftActionPacket::handle).add();
        // Id 47.
        CHANNEL.messageBuilder(RiftAttackPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RiftAttackPacket::encode).decoder(RiftAttackPacket::decode)
                .consumerMainThread(RiftAttackPacket::handle).add();
        // Id 48. NovaTransferPacket and StarbloomUpgradePacket come from the same package as
        // BloomSyncPacket, id 20, which travels the other way.
        CHANNEL.messageBuilder(NovaTransferPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(NovaTransferPacket::write).decoder(NovaTransferPacket::read)
                .consumerMainThread(NovaTransferPacket::handle).add();
        // Id 49.
        CHANNEL.messageBuilder(StarbloomUpgradePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StarbloomUpgradePacket::write).decoder(StarbloomUpgradePacket::read)
                .consumerMainThread(StarbloomUpgradePacket::handle).add();
        // Id 50.
        CHANNEL.messageBuilder(GuildActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GuildActionPacket::write).decoder(GuildActionPacket::read)
                .consumerMainThread(GuildActionPacket::handle).add();
        // Id 51.
        CHANNEL.messageBuilder(VaultActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(VaultActionPacket::write).decoder(VaultActionPacket::read)
                .consumerMainThread(VaultActionPacket::handle).add();
        // Id 52.
        CHANNEL.messageBuilder(BossStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BossStatePacket::encode).decoder(BossStatePacket::decode)
                .consumerMainThread(BossStatePacket::handle).add();
        // Id 53, the highest, so ids 0 to 53 cover all 54 message types.
        CHANNEL.messageBuilder(MarketSyncPacket.SearchPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketSyncPacket.SearchPacket::encode).decoder(MarketSyncPacket.SearchPacket::decode)
                .consumerMainThread(MarketSyncPacket.SearchPacket::handle).add();
    }

    /**
     * Pushes the player's active identity to their client (PlayerUuidHolder), for example after a
     * persona switch.
     */
    public static void syncPlayer(ServerPlayer player) {
        // PacketDistributor.PLAYER targets only this player's connection. The UUID sent is
        // whatever PlayerIdentity.getPlayerUuid returns for the player, and the call must come
        // after init() has registered UuidPacket as id 0.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new UuidPacket(PlayerIdentity.getPlayerUuid(player)));
    }
}
