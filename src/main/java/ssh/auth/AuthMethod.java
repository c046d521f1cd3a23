/*
 * Base for SSH user-authentication methods that share a Session, which must be assigned before
 * requests are built. buildRequest writes the common USERAUTH_REQUEST header of user name, service
 * name and method name, and subclasses append their own fields after it. Any packet a subclass
 * does not handle falls through to handlePacket here and fails with AuthException. createAuthInfo
 * describes the login target as the session name joined to the remote host with "@".
 */
package ssh.auth;

import com.CalreZa.KLNEKit.Configurations.KLConfigUtils;

import common.Buffer2;
import common.MessageType;
import common.PacketHandler;

import logs.Logger2;
import logs.LoggerFactory;

import service.Service;

import sources.ConcreteReaderSource;

import app.diagnostics2.Session;

import userauth.AuthException;
import userauth.UserAuth;

public abstract class AuthMethod implements PacketHandler {
    public Logger2 log = LoggerFactory.forClass(this.getClass());

    public Session session;
    public final String name;

    public AuthMethod(String name) {
        this.name = name;
    }

    @Override
    public void handlePacket(MessageType packet, Buffer2 buf) throws AuthException {
        throw new AuthException("Unknown packet received during " + this.name + " auth: " + packet);
    }

    public abstract boolean canRetry();

    public Buffer2 buildRequest() throws AuthException {
        Buffer2 req = new Buffer2(MessageType.USERAUTH_REQUEST);
        req.putString((String) session.name);
        req.putString(((Service) session.data).name);
        req.putString(this.name);
        return req;
    }

    public final ConcreteReaderSource createAuthInfo() {
        Session current = session;
        return new ConcreteReaderSource(1, KLConfigUtils.concatThree((String) current.name, "@",
                (String) ((UserAuth) current.owner).transport.remote.host));
    }
}
