// The stand-in host's world-generation data: the vanilla biomes, the mod's placed features, and its Forge biome modifiers (forge:add_features) applied to the biomes, as Forge does at server start.
package standin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.registries.ForgeRegistries;

final class BiomeModifiers {
    /** The generation steps in their order (a biome keeps one feature set per step). */
    private static final List<String> STEPS = List.of("raw_generation", "lakes", "local_modifications", "underground_structures",
            "surface_structures", "strongholds", "underground_ores", "underground_decoration", "fluid_springs", "vegetal_decoration",
            "top_layer_modification");

    private BiomeModifiers() {}

    static void load(MinecraftServer server, List<String> resources) throws Exception {
        Registry<Biome> biomes = server.registryAccess().m_175515_(Registries.f_256952_);
        // Each vanilla biome key gets a fresh Biome(), not the game's biome data, so only the
        // mod's added features end up in it.
        for (Field f : Biomes.class.getFields()) biomes.register(((ResourceKey<?>) f.get(null)).m_135782_(), new Biome());
        Registry<PlacedFeature> placed = server.registryAccess().m_175515_(Registries.f_256988_);
        Registry<Object> modifiers = server.registryAccess().m_175515_(ForgeRegistries.Keys.BIOME_MODIFIERS);
        for (String path : resources) {
            String[] p = path.split("/", 4);
            if (p.length < 4 || !p[0].equals("data") || !path.endsWith(".json")) continue;
            String name = p[3].substring(p[3].indexOf('/') + 1, p[3].length() - 5);
            // A placed feature file becomes a blank PlacedFeature, and the configuration and
            // placement in its JSON are not read, unlike the game.
            if (p[2].equals("worldgen") && p[3].startsWith("placed_feature/")) placed.register(new ResourceLocation(p[1], name), new PlacedFeature());
            if (p[2].equals("forge") && p[3].startsWith("biome_modifier/")) modifiers.register(new ResourceLocation(p[1], name), Host.read(path).getAsJsonObject());
        }
        for (Object o : modifiers) {
            JsonObject modifier = (JsonObject) o;
            // Only forge:add_features is applied, so Forge's remove_features, add_spawns and
            // remove_spawns modifiers are skipped without effect.
            if (!modifier.get("type").getAsString().equals("forge:add_features")) continue;
            int step = STEPS.indexOf(modifier.get("step").getAsString());
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (String id : ids(modifier.get("features"), "worldgen/placed_feature")) {
                features.add(placed.m_246971_(ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation(id))));
            }
            for (String id : ids(modifier.get("biomes"), "worldgen/biome")) {
                Biome biome = biomes.m_123013_(new ResourceLocation(id));
                if (biome == null) continue;
                List<HolderSet<PlacedFeature>> steps = biome.m_47536_().m_47818_();
                while (steps.size() <= step) steps.add(new HolderSet.Named<>(null, List.of()));
                List<Holder<PlacedFeature>> merged = new ArrayList<>();
                steps.get(step).forEach(merged::add);
                merged.addAll(features);
                steps.set(step, new HolderSet.Named<>(null, merged));
            }
        }
    }

    /** The ids a holder-set field names: one id, a list, or "#tag" (the tag's file under data/NS/tags/KIND/). */
    private static List<String> ids(JsonElement json, String kind) throws IOException {
        List<String> out = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) out.add(e.getAsString());
        } else if (json.getAsString().startsWith("#")) {
            ResourceLocation tag = new ResourceLocation(json.getAsString().substring(1));
            for (JsonElement e : Host.tagValues("data/" + tag.m_135827_() + "/tags/" + kind + "/" + tag.m_135815_() + ".json")) {
                out.add(e.getAsString());
            }
        } else {
            out.add(json.getAsString());
        }
        return out;
    }
}
