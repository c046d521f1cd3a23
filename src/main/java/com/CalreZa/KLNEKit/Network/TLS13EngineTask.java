package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task bound to a {@link KLTLS13HandshakeEngine}; {@code kind} selects which
 * initializer runs.
 */
public final class TLS13EngineTask implements ci.a_2 {
  public final KLTLS13HandshakeEngine engine;
  public final int kind;

  public TLS13EngineTask(KLTLS13HandshakeEngine engine, int kind) {
    this.kind = kind;
    this.engine = engine;
  }

  @Override
  public final Object invoke() {
    // Each kind runs one initializer on the captured engine. Any value other than 0 runs
    // greaseECHExtensionInitializer.
    switch (this.kind) {
      case 0:
        return KLTLS13HandshakeEngine.firefoxP256ShareInitializer(engine);
      default:
        return KLTLS13HandshakeEngine.greaseECHExtensionInitializer(engine);
    }
  }
}
