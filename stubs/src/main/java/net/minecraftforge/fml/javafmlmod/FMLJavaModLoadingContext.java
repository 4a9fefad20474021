// Stand-in for Forge's FMLJavaModLoadingContext; not the real class.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of the mod being constructed: gives the mod its own mod event bus. */
public final class FMLJavaModLoadingContext {
    private static final ThreadLocal<FMLJavaModLoadingContext> CURRENT = new ThreadLocal<>();

    private final IEventBus modEventBus;

    FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** The context of the mod whose constructor is running on this thread. */
    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext context = CURRENT.get();
        if (context == null) {
            throw new IllegalStateException("No mod is being constructed on this thread");
        }
        return context;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Launcher side: makes {@code modEventBus} the current context while {@code construct} runs. */
    public static <T> T construct(IEventBus modEventBus, java.util.concurrent.Callable<T> construct) throws Exception {
        CURRENT.set(new FMLJavaModLoadingContext(modEventBus));
        try {
            return construct.call();
        } finally {
            CURRENT.remove();
        }
    }
}
