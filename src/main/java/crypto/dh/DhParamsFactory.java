/*
 * Named factory whose h asks the wrapped factory for a pj.a_2 provider and returns a new
 * DhKeyParams. That result combines the fixed prime and generator with the provider. getName and
 * toString both return the name.
 */
package crypto.dh;

import hj.l_2;

import java.math.BigInteger;

public final class DhParamsFactory implements l_2 {
    public final String name;
    public final BigInteger prime;
    public final BigInteger generator;
    public final l_2 paramsFactory;

    public DhParamsFactory(String name, BigInteger prime, BigInteger generator, l_2 paramsFactory) {
        this.name = name;
        this.prime = prime;
        this.generator = generator;
        this.paramsFactory = paramsFactory;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Object h() {
        // The cast requires the wrapped factory's h result to be a pj.a_2, otherwise a
        // ClassCastException is thrown.
        pj.a_2 provider = (pj.a_2) paramsFactory.h();
        BigInteger prime = this.prime;
        BigInteger generator = this.generator;
        return new DhKeyParams(prime, generator, provider);
    }

    @Override
    public final String toString() {
        return name;
    }
}
