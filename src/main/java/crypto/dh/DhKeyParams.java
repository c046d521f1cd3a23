/*
 * Holds a Diffie-Hellman prime and generator. In b it builds a DHParameterSpec from them and
 * passes it to the target's m method.
 */
package crypto.dh;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

import app.dispatch.k1_2;

import mj.j;

import qj.d;
import qj.e_2;

public final class DhKeyParams extends qj.a_2 {
    public final BigInteger prime;
    public final BigInteger generator;

    public DhKeyParams(BigInteger prime, BigInteger generator, pj.a_2 provider) {
        // The base class receives a new qj.d instance and the given provider.
        super(new d(), provider);
        this.prime = prime;
        this.generator = generator;
    }

    @Override
    public final void b(e_2 target) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // A fresh spec is built from the stored prime and generator on every call.
        DHParameterSpec params = new DHParameterSpec(prime, generator);
        k1_2 adapter = ((j) a).d_2.b;
        target.m(params);
    }
}
