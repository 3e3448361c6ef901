// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api;

import android.content.Context;
import android.view.Surface;

import com.tencent.monet.api.inputstream.IMonetSurfaceInputStream;
import com.tencent.monet.api.inputstream.MonetSurfaceTexture;
import com.tencent.monet.api.module.IMonetSingleInputModule;
import com.tencent.monet.api.module.singleinput.IMonetModuleChain;
import com.tencent.monet.api.outputstream.IMonetSurfaceOutputStream;
import com.tencent.monet.api.outputstream.RenderFrameListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The factory MonetSDK hands out, and the objects it makes. A running processor takes each frame
 * announced on its input texture, passes it through its module (a chain passes it through each
 * added module) and renders it to its output stream, which tells its listener: every frame given
 * to the processor counts as one rendered frame. No pixels are touched.
 */
class MonetProxyFactory implements IMonetProxyFactory {
    static final String MODULE_CHAIN = "MonetModuleChain";
    static final String MODULE_ASR = "MonetASRModule";

    private static final AtomicInteger NEXT_CONTEXT = new AtomicInteger();

    private final Context applicationContext;

    MonetProxyFactory(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public IMonetProcessor createMonetProcessor() {
        return new Processor();
    }

    @Override
    public IMonetSurfaceInputStream createSurfaceInputStream(MonetContext context) {
        return usable(context) ? new InputStream(context) : null;
    }

    @Override
    public IMonetSurfaceOutputStream createSurfaceOutputStream(MonetContext context) {
        return usable(context) ? new OutputStream(context) : null;
    }

    @Override
    public IMonetSingleInputModule createSingleInputModule(MonetContext context, String moduleName) {
        if (!usable(context)) {
            return null;
        }
        if (MODULE_CHAIN.equals(moduleName)) {
            return new ModuleChain(context);
        }
        if (MODULE_ASR.equals(moduleName)) {
            return new Module(context, moduleName);
        }
        return null;
    }

    private static boolean usable(MonetContext context) {
        return context != null && !context.isReleased();
    }

    @Override
    public String toString() {
        return "MonetProxyFactory{" + applicationContext + "}";
    }

    /**
     * A processing step; counts the frames it processed.
     */
    static class Module implements IMonetSingleInputModule {
        final MonetContext context;
        final String name;
        long framesProcessed;

        Module(MonetContext context, String name) {
            this.context = context;
            this.name = name;
        }

        void process() {
            framesProcessed++;
        }

        @Override
        public String toString() {
            return name + "{frames=" + framesProcessed + "}";
        }
    }

    static class ModuleChain extends Module implements IMonetModuleChain {
        private final List<Module> modules = new CopyOnWriteArrayList<>();

        ModuleChain(MonetContext context) {
            super(context, MODULE_CHAIN);
        }

        @Override
        public void addSingleModule(IMonetSingleInputModule module) {
            if (!(module instanceof Module) || ((Module) module).context != context || module == this) {
                throw new IllegalArgumentException("module " + module + " does not belong to " + context);
            }
            modules.add((Module) module);
        }

        @Override
        void process() {
            super.process();
            for (Module module : modules) {
                module.process();
            }
        }
    }

    static class InputStream implements IMonetSurfaceInputStream {
        final MonetContext context;
        private final MonetSurfaceTexture texture = new MonetSurfaceTexture();

        InputStream(MonetContext context) {
            this.context = context;
        }

        @Override
        public MonetSurfaceTexture getRenderObject() {
            return texture;
        }
    }

    static class OutputStream implements IMonetSurfaceOutputStream {
        final MonetContext context;
        private volatile RenderFrameListener listener;
        private volatile Surface surface;
        long framesRendered;

        OutputStream(MonetContext context) {
            this.context = context;
        }

        @Override
        public void setFrameRenderedListener(RenderFrameListener listener) {
            this.listener = listener;
        }

        @Override
        public void updateSurface(Surface surface) {
            this.surface = surface;
        }

        void render() {
            framesRendered++;
            RenderFrameListener target = listener;
            if (target != null) {
                target.onFrameRendered();
            }
        }

        @Override
        public String toString() {
            return "OutputStream{surface=" + surface + ", frames=" + framesRendered + "}";
        }
    }

    static class Processor implements IMonetProcessor, MonetSurfaceTexture.OnFrameAvailableListener {
        private MonetContext context;
        private boolean destroyed;
        private boolean running;
        private Module module;
        private InputStream input;
        private OutputStream output;

        @Override
        public synchronized MonetContext initialize() {
            if (destroyed) {
                return null;
            }
            if (context == null) {
                context = new MonetContext(NEXT_CONTEXT.incrementAndGet());
            }
            return context;
        }

        @Override
        public synchronized void loadModule(IMonetSingleInputModule module, IMonetSurfaceInputStream input,
                                            IMonetSurfaceOutputStream output) {
            if (destroyed || context == null) {
                throw new IllegalStateException("processor is not initialized");
            }
            if (!(module instanceof Module) || ((Module) module).context != context
                    || !(input instanceof InputStream) || ((InputStream) input).context != context
                    || !(output instanceof OutputStream) || ((OutputStream) output).context != context) {
                throw new IllegalArgumentException("module and streams must come from this processor's context");
            }
            if (this.input != null) {
                this.input.getRenderObject().setOnFrameAvailableListener(null);
            }
            this.module = (Module) module;
            this.input = (InputStream) input;
            this.output = (OutputStream) output;
            this.input.getRenderObject().setOnFrameAvailableListener(this);
        }

        @Override
        public synchronized void run() {
            if (module == null) {
                throw new IllegalStateException("no module loaded");
            }
            running = !destroyed;
        }

        @Override
        public void destroy() {
            synchronized (this) {
                if (destroyed) {
                    return;
                }
                destroyed = true;
                running = false;
                if (input != null) {
                    input.getRenderObject().setOnFrameAvailableListener(null);
                }
                if (context != null) {
                    context.release();
                }
            }
        }

        @Override
        public void onFrameAvailable(MonetSurfaceTexture texture) {
            OutputStream target;
            synchronized (this) {
                if (!running) {
                    return;
                }
                module.process();
                target = output;
            }
            target.render();
        }
    }
}
