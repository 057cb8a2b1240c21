// Stand-in for Forge's DeferredRegister: plain, written from this mod's calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
