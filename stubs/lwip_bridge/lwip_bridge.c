/*
 * lwip_bridge: a small working replacement for the native liblwip_bridge that the engine loads
 * through JNA (Utils/KLLwIPNative.kt, Utils/KLLwIPLibrary.java). It is this project's own code,
 * written from those callers, over Debian's lwIP 2.1 (package liblwip-dev, linked as -llwip).
 *
 * Two uses share one lwIP stack, driven from one thread (the engine's KL.lwIP loop):
 *  - TUN: lwip_bridge_start_tun/input_packet take the client's IPv4/IPv6 TCP packets and lwIP
 *    terminates every connection. lwIP only accepts segments for its own address, so each flow is
 *    translated on the way in (client address -> a private 10.x.y.z peer, destination -> the stack's
 *    10.0.0.1:1080 listener) and back on the way out; IPv6 flows are carried as IPv4 inside.
 *  - Contexts (WireGuard and Tailscale TCP): each context is an lwIP interface with the tunnel's
 *    own address; lwip_bridge_context_tcp_connect dials out and the packets leave through the
 *    context output callback.
 * Connections are named by id plus generation. Writes are always taken (queued here until lwIP has
 * room) and completed, write by write, when the peer has acknowledged all their bytes. Received
 * bytes are handed up and the window opens again only when lwip_bridge_tcp_read_ack says so.
 * A closed, reset or aborted connection (or the peer's FIN) is reported once by the close callback.
 */
#include <lwip/init.h>
#include <lwip/ip.h>
#include <lwip/ip_addr.h>
#include <lwip/netif.h>
#include <lwip/pbuf.h>
#include <lwip/sys.h>
#include <lwip/prot/tcp.h>
#include <lwip/tcp.h>
#include <lwip/timeouts.h>

#include <arpa/inet.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))

/* KLLwIPInputResult */
#define IN_OK 0
#define IN_NOT_RUNNING (-1001)
#define IN_INVALID (-1002)
#define IN_UNSUPPORTED (-1003)
#define IN_NO_MEMORY (-1004)
#define IN_COPY_FAILED (-1005)
#define IN_STACK_REJECTED (-1006)

#define TUN_STACK_ADDR 0x0A000001u /* 10.0.0.1 */
#define TUN_PEER_BASE 0x0A000001u  /* flow i talks from 10.0.0.1 + i */
#define TUN_LISTEN_PORT 1080
#define MAX_FLOWS (1 << 20)
#define FLOW_LINGER_MS 130000u /* past lwIP's TIME_WAIT (2 * TCP_MSL) */
#define CONTEXT_MTU 1280
#define TUN_MTU 1500
#define MAX_QUEUED_WRITE_BYTES (64L << 20)

typedef void (*output_cb)(const uint8_t *packet, int length, int flags);
typedef void (*udp_cb)(const char *src, int sport, const char *dst, int dport, const uint8_t *data, int length, int flags);
typedef void (*open_cb)(int conn, int gen, const char *src, int sport, const char *dst, int dport, int flags);
typedef void (*data_cb)(int conn, int gen, const uint8_t *data, int length);
typedef void (*close_cb)(int conn, int gen, int reason);
typedef void (*write_cb)(int conn, int gen, int length);
typedef int (*ctx_output_cb)(int ctx, const uint8_t *packet, int length, int flags);
typedef void (*ctx_open_cb)(int ctx, int conn, int gen, const char *src, int sport, const char *dst, int dport, int flags);
typedef void (*ctx_data_cb)(int ctx, int conn, int gen, const uint8_t *data, int length);
typedef void (*ctx_close_cb)(int ctx, int conn, int gen, int reason);
typedef void (*ctx_write_cb)(int ctx, int conn, int gen, int length);

/* Layouts of NativeLwIPDiagnostics and NativeLwIPTunTcpProfile. */
struct diagnostics {
    int64_t active_tcp_connections, pending_tcp_write_bytes, pending_tcp_read_bytes, tcp_write_ok,
        tcp_write_rejected, udp_packets_in, udp_packets_out, dropped_packets, invalid_packets,
        udp_dropped_no_callback, input_packets_ok, input_not_running, input_invalid_packets,
        input_unsupported_packets, input_allocation_failures, input_copy_failures, input_stack_errors,
        direct_tun_output_packets, direct_tun_output_bytes, direct_tun_write_failures;
};
struct tcp_profile {
    int32_t listener_rcv_wnd_max, listener_snd_buf_max, listener_option_flags, active_window_scale_count,
        active_sack_count;
};

struct chunk {
    struct chunk *next;
    int len, off;
    uint8_t data[];
};
struct write_record {
    struct write_record *next;
    int length, remaining;
};

struct conn {
    int used, id, gen, ctx, ipver, flow;
    struct tcp_pcb *pcb;
    struct chunk *q_head, *q_tail;
    long q_bytes, in_flight, pending_read;
    struct write_record *r_head, *r_tail;
    int close_requested, abort_requested, reported;
};

struct flow {
    int used, ipver, conn, closed;
    uint8_t src[16], dst[16];
    uint16_t sport, dport;
    uint32_t stamp;
    int hnext;
};

struct context {
    int id;
    struct netif netif;
    ip4_addr_t ip4;
    int has_ip6;
    ip6_addr_t ip6;
    struct context *next;
};

static pthread_mutex_t lock;
static pthread_once_t lock_once = PTHREAD_ONCE_INIT;
static int lwip_ready, init_refs, depth, deferred, running, tun_netif_added, tun_fd = -1;
static struct diagnostics diag;
static output_cb out_fn;
static udp_cb udp_fn;
static open_cb open_fn;
static data_cb data_fn;
static close_cb close_fn;
static write_cb write_fn;
static ctx_output_cb ctx_out_fn;
static ctx_open_cb ctx_open_fn;
static ctx_data_cb ctx_data_fn;
static ctx_close_cb ctx_close_fn;
static ctx_write_cb ctx_write_fn;

static struct netif tun_netif;
static struct tcp_pcb *tun_listener;
static struct conn **conns;
static int conn_cap, conn_cursor;
static struct flow *flows;
static int flow_cap, flow_cursor, flow_buckets[1 << 16];
static struct context *contexts;
static int next_context_id = 1;

static void make_lock(void) {
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &attr);
}
static void enter(void) {
    pthread_once(&lock_once, make_lock);
    pthread_mutex_lock(&lock);
}
static void process_deferred(void);
static void leave(void) {
    if (depth == 0) process_deferred();
    pthread_mutex_unlock(&lock);
}
static void ensure_lwip(void) {
    if (!lwip_ready) {
        lwip_init();
        lwip_ready = 1;
    }
}

/* ---- checksums ---- */

static uint32_t sum16(const uint8_t *p, size_t n) {
    uint32_t s = 0;
    for (; n > 1; p += 2, n -= 2) s += (uint32_t)(p[0] << 8 | p[1]);
    if (n) s += (uint32_t)(p[0] << 8);
    return s;
}
static uint16_t fold(uint32_t s) {
    while (s >> 16) s = (s & 0xffff) + (s >> 16);
    return (uint16_t)s;
}
static uint16_t rd16(const uint8_t *p) { return (uint16_t)(p[0] << 8 | p[1]); }
static void wr16(uint8_t *p, uint16_t v) {
    p[0] = (uint8_t)(v >> 8);
    p[1] = (uint8_t)v;
}
/* RFC 1624: the checksum after words summing to old_sum were replaced by words summing to new_sum. */
static uint16_t checksum_update(uint16_t checksum, uint32_t old_sum, uint32_t new_sum) {
    uint32_t s = (uint16_t)~checksum;
    s += (uint16_t)~fold(old_sum);
    s += fold(new_sum);
    return (uint16_t)~fold(s);
}
static uint16_t transport_checksum(const uint8_t *src, const uint8_t *dst, int alen, int proto, const uint8_t *seg,
                                   int len) {
    uint32_t s = sum16(src, alen) + sum16(dst, alen) + (uint32_t)proto + (uint32_t)len + sum16(seg, len);
    return (uint16_t)~fold(s);
}

/* ---- packets ---- */

struct parsed {
    int ipver, proto, l4off, l4len;
    const uint8_t *src, *dst;
};

/* Returns 0, or an input result code. IPv6 extension headers are skipped; fragments are refused. */
static int parse_ip(const uint8_t *pkt, int len, struct parsed *out) {
    if (len < 20) return IN_INVALID;
    int ver = pkt[0] >> 4;
    if (ver == 4) {
        int ihl = (pkt[0] & 15) * 4, tot = rd16(pkt + 2);
        if (ihl < 20 || tot < ihl || tot > len) return IN_INVALID;
        if (rd16(pkt + 6) & 0x3fff) return IN_UNSUPPORTED;
        out->ipver = 4;
        out->proto = pkt[9];
        out->src = pkt + 12;
        out->dst = pkt + 16;
        out->l4off = ihl;
        out->l4len = tot - ihl;
        return 0;
    }
    if (ver == 6) {
        if (len < 40) return IN_INVALID;
        int end = 40 + rd16(pkt + 4), off = 40, next = pkt[6];
        if (end > len) return IN_INVALID;
        while (next == 0 || next == 43 || next == 60) {
            if (off + 8 > end) return IN_INVALID;
            int hlen = (pkt[off + 1] + 1) * 8;
            next = pkt[off];
            off += hlen;
        }
        if (off > end) return IN_INVALID;
        if (next == 44) return IN_UNSUPPORTED;
        out->ipver = 6;
        out->proto = next;
        out->src = pkt + 8;
        out->dst = pkt + 24;
        out->l4off = off;
        out->l4len = end - off;
        return 0;
    }
    return IN_INVALID;
}

static void ip_text(int ipver, const uint8_t *addr, char *buf, size_t size) {
    if (!inet_ntop(ipver == 6 ? AF_INET6 : AF_INET, addr, buf, (socklen_t)size)) buf[0] = 0;
}

/* Builds an IPv4 or IPv6 header for a transport segment already placed at out + hlen. */
static int put_ip_header(uint8_t *out, int ipver, int proto, const uint8_t *src, const uint8_t *dst, int l4len) {
    if (ipver == 4) {
        memset(out, 0, 20);
        out[0] = 0x45;
        wr16(out + 2, (uint16_t)(20 + l4len));
        wr16(out + 6, 0x4000);
        out[8] = 64;
        out[9] = (uint8_t)proto;
        memcpy(out + 12, src, 4);
        memcpy(out + 16, dst, 4);
        wr16(out + 10, (uint16_t)~fold(sum16(out, 20)));
        return 20;
    }
    memset(out, 0, 40);
    out[0] = 0x60;
    wr16(out + 4, (uint16_t)l4len);
    out[6] = (uint8_t)proto;
    out[7] = 64;
    memcpy(out + 8, src, 16);
    memcpy(out + 24, dst, 16);
    return 40;
}

/* ---- connections ---- */

static struct conn *conn_get(int id) {
    if (id <= 0 || id >= conn_cap || !conns[id] || !conns[id]->used) return NULL;
    return conns[id];
}
static struct conn *conn_get_gen(int id, int gen) {
    struct conn *c = conn_get(id);
    return c && c->gen == gen ? c : NULL;
}
static struct conn *conn_new(int ctx, int ipver) {
    if (conn_cap == 0) {
        conn_cap = 64;
        conns = calloc((size_t)conn_cap, sizeof *conns);
        if (!conns) return conn_cap = 0, NULL;
    }
    int id = 0;
    for (int n = 1; n < conn_cap; n++) {
        int i = 1 + (conn_cursor + n - 1) % (conn_cap - 1);
        if (!conns[i] || !conns[i]->used) {
            id = i;
            break;
        }
    }
    if (!id) {
        struct conn **grown = realloc(conns, sizeof *conns * (size_t)conn_cap * 2);
        if (!grown) return NULL;
        memset(grown + conn_cap, 0, sizeof *conns * (size_t)conn_cap);
        conns = grown;
        id = conn_cap;
        conn_cap *= 2;
    }
    if (!conns[id] && !(conns[id] = calloc(1, sizeof **conns))) return NULL;
    struct conn *c = conns[id];
    int gen = c->gen + 1;
    memset(c, 0, sizeof *c);
    c->used = 1;
    c->id = id;
    c->gen = gen;
    c->ctx = ctx;
    c->ipver = ipver;
    c->flow = -1;
    conn_cursor = id;
    return c;
}

static void flow_closed(int index);
static void attach(struct conn *c, struct tcp_pcb *pcb);

static void conn_release(struct conn *c) {
    while (c->q_head) {
        struct chunk *next = c->q_head->next;
        free(c->q_head);
        c->q_head = next;
    }
    while (c->r_head) {
        struct write_record *next = c->r_head->next;
        free(c->r_head);
        c->r_head = next;
    }
    if (c->flow >= 0) flow_closed(c->flow);
    c->used = 0;
    c->pcb = NULL;
}

static void detach(struct tcp_pcb *pcb) {
    tcp_arg(pcb, NULL);
    tcp_recv(pcb, NULL);
    tcp_sent(pcb, NULL);
    tcp_err(pcb, NULL);
    tcp_poll(pcb, NULL, 0);
}

static void report_open(struct conn *c, const char *src, int sport, const char *dst, int dport) {
    if (c->ctx == 0) {
        if (open_fn) open_fn(c->id, c->gen, src, sport, dst, dport, c->ipver);
    } else if (ctx_open_fn) {
        ctx_open_fn(c->ctx, c->id, c->gen, src, sport, dst, dport, c->ipver);
    }
}
static void report_close(struct conn *c, int reason) {
    if (c->reported) return;
    c->reported = 1;
    if (c->ctx == 0) {
        if (close_fn) close_fn(c->id, c->gen, reason);
    } else if (ctx_close_fn) {
        ctx_close_fn(c->ctx, c->id, c->gen, reason);
    }
}

/* Hands queued bytes to lwIP while its send buffer has room. */
static void flush_writes(struct conn *c) {
    int wrote = 0;
    while (c->pcb && c->q_head) {
        struct chunk *k = c->q_head;
        int room = tcp_sndbuf(c->pcb);
        if (room <= 0 || tcp_sndqueuelen(c->pcb) >= TCP_SND_QUEUELEN) break;
        int n = k->len - k->off;
        if (n > room) n = room;
        if (n > 0xffff) n = 0xffff;
        u8_t flags = TCP_WRITE_FLAG_COPY | (n < k->len - k->off || k->next ? TCP_WRITE_FLAG_MORE : 0);
        if (tcp_write(c->pcb, k->data + k->off, (u16_t)n, flags) != ERR_OK) break;
        wrote = 1;
        k->off += n;
        c->q_bytes -= n;
        c->in_flight += n;
        if (k->off == k->len) {
            c->q_head = k->next;
            if (!c->q_head) c->q_tail = NULL;
            free(k);
        }
    }
    if (wrote && c->pcb) tcp_output(c->pcb);
}

/* Graceful close once everything queued is in lwIP; returns 1 when the connection is gone. */
static int try_close(struct conn *c) {
    if (c->abort_requested) {
        if (c->pcb) {
            detach(c->pcb);
            tcp_abort(c->pcb);
        }
        report_close(c, ERR_ABRT);
        conn_release(c);
        return 1;
    }
    if (!c->close_requested || c->q_head) return 0;
    if (c->pcb) {
        /* lwIP resets a connection closed with unread data, so all of it counts as read first. */
        while (c->pending_read > 0) {
            int n = c->pending_read > 0xffff ? 0xffff : (int)c->pending_read;
            tcp_recved(c->pcb, (u16_t)n);
            c->pending_read -= n;
        }
        tcp_arg(c->pcb, NULL);
        tcp_sent(c->pcb, NULL);
        tcp_err(c->pcb, NULL);
        tcp_poll(c->pcb, NULL, 0);
        tcp_recv(c->pcb, NULL);
        if (tcp_close(c->pcb) != ERR_OK) {
            attach(c, c->pcb); /* tried again on the next tick */
            return 0;
        }
    }
    report_close(c, 0);
    conn_release(c);
    return 1;
}

static void process_deferred(void) {
    if (!deferred) return;
    deferred = 0;
    for (int i = 1; i < conn_cap; i++) {
        struct conn *c = conns[i];
        if (c && c->used && (c->abort_requested || c->close_requested)) try_close(c);
    }
}

static void deliver_data(struct conn *c, const uint8_t *data, int len) {
    if (c->ctx == 0) {
        if (data_fn) data_fn(c->id, c->gen, data, len);
    } else if (ctx_data_fn) {
        ctx_data_fn(c->ctx, c->id, c->gen, data, len);
    }
}
static void complete_write(struct conn *c, int length) {
    if (c->ctx == 0) {
        if (write_fn) write_fn(c->id, c->gen, length);
    } else if (ctx_write_fn) {
        ctx_write_fn(c->ctx, c->id, c->gen, length);
    }
}

static err_t on_recv(void *arg, struct tcp_pcb *pcb, struct pbuf *p, err_t err) {
    struct conn *c = conn_get((int)(intptr_t)arg);
    (void)err;
    if (!c || c->pcb != pcb) {
        if (p) {
            tcp_recved(pcb, p->tot_len);
            pbuf_free(p);
        }
        return ERR_OK;
    }
    if (!p) {
        /* The peer's FIN: the connection is reported closed and shut once the queue is out. */
        c->close_requested = 1;
        deferred = 1;
        report_close(c, 0);
        return ERR_OK;
    }
    int len = p->tot_len;
    uint8_t *buf = malloc((size_t)len);
    if (!buf) return ERR_MEM; /* lwIP keeps the data and offers it again */
    pbuf_copy_partial(p, buf, (u16_t)len, 0);
    pbuf_free(p);
    if (c->reported || c->close_requested) {
        tcp_recved(pcb, (u16_t)len);
    } else {
        c->pending_read += len;
        deliver_data(c, buf, len);
    }
    free(buf);
    return ERR_OK;
}

static err_t on_sent(void *arg, struct tcp_pcb *pcb, u16_t len) {
    struct conn *c = conn_get((int)(intptr_t)arg);
    if (!c || c->pcb != pcb) return ERR_OK;
    long acked = len;
    c->in_flight -= acked;
    while (acked > 0 && c->r_head) {
        struct write_record *r = c->r_head;
        long take = acked < r->remaining ? acked : r->remaining;
        r->remaining -= (int)take;
        acked -= take;
        if (r->remaining == 0) {
            c->r_head = r->next;
            if (!c->r_head) c->r_tail = NULL;
            int length = r->length;
            free(r);
            if (!c->reported) complete_write(c, length);
            if (!c->used) return ERR_OK;
        }
    }
    flush_writes(c);
    if (c->close_requested) deferred = 1;
    return ERR_OK;
}

static void on_err(void *arg, err_t err) {
    struct conn *c = conn_get((int)(intptr_t)arg);
    if (!c) return;
    c->pcb = NULL; /* lwIP has freed it */
    report_close(c, err == ERR_OK ? ERR_CLSD : err);
    conn_release(c);
}

static err_t on_poll(void *arg, struct tcp_pcb *pcb) {
    struct conn *c = conn_get((int)(intptr_t)arg);
    if (c && c->pcb == pcb) flush_writes(c);
    return ERR_OK;
}

static void attach(struct conn *c, struct tcp_pcb *pcb) {
    c->pcb = pcb;
    tcp_arg(pcb, (void *)(intptr_t)c->id);
    tcp_recv(pcb, on_recv);
    tcp_sent(pcb, on_sent);
    tcp_err(pcb, on_err);
    tcp_poll(pcb, on_poll, 2);
    tcp_nagle_disable(pcb);
}

/* ---- TUN flows ---- */

static uint32_t flow_hash(int ipver, const uint8_t *src, int sport, const uint8_t *dst, int dport) {
    int alen = ipver == 6 ? 16 : 4;
    uint32_t h = 2166136261u ^ (uint32_t)ipver;
    for (int i = 0; i < alen; i++) h = (h ^ src[i]) * 16777619u;
    for (int i = 0; i < alen; i++) h = (h ^ dst[i]) * 16777619u;
    h = (h ^ (uint32_t)sport) * 16777619u;
    h = (h ^ (uint32_t)dport) * 16777619u;
    return h & 0xffff;
}
static int flow_find(int ipver, const uint8_t *src, int sport, const uint8_t *dst, int dport) {
    int alen = ipver == 6 ? 16 : 4;
    for (int i = flow_buckets[flow_hash(ipver, src, sport, dst, dport)]; i; i = flows[i].hnext) {
        struct flow *f = &flows[i];
        if (f->ipver == ipver && f->sport == sport && f->dport == dport && !memcmp(f->src, src, (size_t)alen) &&
            !memcmp(f->dst, dst, (size_t)alen))
            return i;
    }
    return 0;
}
static void flow_unlink(int index) {
    struct flow *f = &flows[index];
    int *link = &flow_buckets[flow_hash(f->ipver, f->src, f->sport, f->dst, f->dport)];
    while (*link && *link != index) link = &flows[*link].hnext;
    if (*link == index) *link = f->hnext;
    f->hnext = 0;
}
static int flow_new(int ipver, const uint8_t *src, int sport, const uint8_t *dst, int dport) {
    int old = flow_find(ipver, src, sport, dst, dport);
    if (old) flow_unlink(old); /* a lingering flow keeps translating lwIP's last packets */
    int index = 0;
    for (int n = 1; n < flow_cap; n++) {
        int i = 1 + (flow_cursor + n - 1) % (flow_cap - 1);
        if (!flows[i].used) {
            index = i;
            break;
        }
    }
    if (!index) {
        int cap = flow_cap ? flow_cap * 2 : 1024;
        if (cap > MAX_FLOWS) return 0;
        struct flow *grown = realloc(flows, sizeof *flows * (size_t)cap);
        if (!grown) return 0;
        memset(grown + flow_cap, 0, sizeof *flows * (size_t)(cap - flow_cap));
        flows = grown;
        index = flow_cap ? flow_cap : 1;
        flow_cap = cap;
    }
    struct flow *f = &flows[index];
    memset(f, 0, sizeof *f);
    f->used = 1;
    f->ipver = ipver;
    memcpy(f->src, src, ipver == 6 ? 16 : 4);
    memcpy(f->dst, dst, ipver == 6 ? 16 : 4);
    f->sport = (uint16_t)sport;
    f->dport = (uint16_t)dport;
    f->stamp = sys_now();
    uint32_t h = flow_hash(ipver, src, sport, dst, dport);
    f->hnext = flow_buckets[h];
    flow_buckets[h] = index;
    flow_cursor = index;
    return index;
}
static void flow_closed(int index) {
    if (index <= 0 || index >= flow_cap || !flows[index].used) return;
    flows[index].closed = 1;
    flows[index].conn = 0;
    flows[index].stamp = sys_now();
}
static void sweep_flows(void) {
    uint32_t now = sys_now();
    for (int i = 1; i < flow_cap; i++) {
        struct flow *f = &flows[i];
        if (f->used && (f->closed || !f->conn) && now - f->stamp > FLOW_LINGER_MS) {
            if (flow_find(f->ipver, f->src, f->sport, f->dst, f->dport) == i) flow_unlink(i);
            f->used = 0;
        }
    }
}
/* After a stop the flows linger, so a restart gives new flows other peers than lwIP's last pcbs. */
static void linger_flows(void) {
    for (int i = 1; i < flow_cap; i++) {
        if (flows[i].used && !flows[i].closed) flow_closed(i);
    }
}
static void peer_address(int index, uint8_t out[4]) {
    uint32_t a = TUN_PEER_BASE + (uint32_t)index;
    out[0] = (uint8_t)(a >> 24);
    out[1] = (uint8_t)(a >> 16);
    out[2] = (uint8_t)(a >> 8);
    out[3] = (uint8_t)a;
}

/* ---- output ---- */

static void emit_tun(const uint8_t *pkt, int len, int ipver) {
    if (tun_fd >= 0) {
        if (write(tun_fd, pkt, (size_t)len) == len) {
            diag.direct_tun_output_packets++;
            diag.direct_tun_output_bytes += len;
        } else {
            diag.direct_tun_write_failures++;
        }
    } else if (out_fn) {
        out_fn(pkt, len, ipver == 6 ? AF_INET6 : AF_INET);
    } else {
        diag.dropped_packets++;
    }
}

/* lwIP's packet to a 10.x peer becomes the packet from the flow's destination to its client. */
static err_t tun_output(struct netif *netif, struct pbuf *p, const ip4_addr_t *ipaddr) {
    (void)netif;
    (void)ipaddr;
    int len = p->tot_len;
    uint8_t *buf = malloc((size_t)len + 40);
    if (!buf) return ERR_MEM;
    uint8_t *pkt = buf + 40;
    pbuf_copy_partial(p, pkt, (u16_t)len, 0);
    struct parsed ip;
    if (parse_ip(pkt, len, &ip) != 0 || ip.ipver != 4 || ip.proto != IP_PROTO_TCP || ip.l4len < 20) {
        diag.dropped_packets++;
        free(buf);
        return ERR_OK;
    }
    uint32_t peer = (uint32_t)ip.dst[0] << 24 | (uint32_t)ip.dst[1] << 16 | (uint32_t)ip.dst[2] << 8 | ip.dst[3];
    int index = (int)(peer - TUN_PEER_BASE);
    uint8_t *tcp = pkt + ip.l4off;
    if (index <= 0 || index >= flow_cap || !flows[index].used || rd16(tcp + 2) != flows[index].sport) {
        diag.dropped_packets++;
        free(buf);
        return ERR_OK;
    }
    struct flow *f = &flows[index];
    int alen = f->ipver == 6 ? 16 : 4;
    uint32_t old_sum = sum16(ip.src, 4) + sum16(ip.dst, 4) + rd16(tcp);
    uint32_t new_sum = sum16(f->dst, alen) + sum16(f->src, alen) + f->dport;
    wr16(tcp, f->dport);
    wr16(tcp + 16, checksum_update(rd16(tcp + 16), old_sum, new_sum));
    int l4len = ip.l4len;
    uint8_t *out = tcp - (f->ipver == 6 ? 40 : 20);
    put_ip_header(out, f->ipver, IP_PROTO_TCP, f->dst, f->src, l4len);
    emit_tun(out, (int)(tcp - out) + l4len, f->ipver);
    free(buf);
    return ERR_OK;
}

static err_t tun_netif_init(struct netif *netif) {
    netif->name[0] = 't';
    netif->name[1] = 'n';
    netif->output = tun_output;
    netif->mtu = TUN_MTU;
    return ERR_OK;
}

static struct context *context_get(int id) {
    for (struct context *x = contexts; x; x = x->next)
        if (x->id == id) return x;
    return NULL;
}

static void context_emit(struct netif *netif, struct pbuf *p, int ipver) {
    struct context *x = netif->state;
    int len = p->tot_len;
    uint8_t *buf = malloc((size_t)len);
    if (!buf) return;
    pbuf_copy_partial(p, buf, (u16_t)len, 0);
    if (ctx_out_fn) ctx_out_fn(x->id, buf, len, ipver);
    else diag.dropped_packets++;
    free(buf);
}
static err_t context_output4(struct netif *netif, struct pbuf *p, const ip4_addr_t *ipaddr) {
    (void)ipaddr;
    context_emit(netif, p, 4);
    return ERR_OK;
}
static err_t context_output6(struct netif *netif, struct pbuf *p, const ip6_addr_t *ipaddr) {
    (void)ipaddr;
    context_emit(netif, p, 6);
    return ERR_OK;
}
static err_t context_netif_init(struct netif *netif) {
    netif->name[0] = 'c';
    netif->name[1] = 'x';
    netif->output = context_output4;
    netif->output_ip6 = context_output6;
    netif->mtu = CONTEXT_MTU;
    return ERR_OK;
}

/* ---- input ---- */

/* lwIP hands a packet for a loopback address or for the interface's own address to its loopback
 * queue, which needs lwIP's own tcpip thread (none runs here: it would abort). A context therefore
 * neither dials nor answers such an address. */
static int loops_back(const struct context *x, int ipver, const uint8_t *addr) {
    static const uint8_t v6_loopback[16] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    if (ipver == 4) return addr[0] == 127 || !memcmp(addr, &x->ip4, 4);
    return !memcmp(addr, v6_loopback, 16) || (x->has_ip6 && !memcmp(addr, x->ip6.addr, 16));
}

/* lwIP sizes segments by the peer's MSS when a context's route is not the default one, so the
 * MSS of a SYN coming into a context is clamped to the context's MTU. */
static void clamp_mss(uint8_t *pkt, const struct parsed *ip) {
    uint8_t *tcp = pkt + ip->l4off;
    int hlen = (tcp[12] >> 4) * 4, limit = CONTEXT_MTU - (ip->ipver == 6 ? 60 : 40);
    if (ip->l4len < 20 || hlen > ip->l4len || !(tcp[13] & TCP_SYN)) return;
    for (int i = 20; i + 1 < hlen && tcp[i] != 0;) {
        if (tcp[i] == 1) {
            i++;
            continue;
        }
        if (tcp[i + 1] < 2 || i + tcp[i + 1] > hlen) return;
        if (tcp[i] == 2 && tcp[i + 1] == 4 && rd16(tcp + i + 2) > limit) {
            uint32_t old = rd16(tcp + i + 2);
            wr16(tcp + i + 2, (uint16_t)limit);
            wr16(tcp + 16, checksum_update(rd16(tcp + 16), old, (uint32_t)limit));
        }
        i += tcp[i + 1];
    }
}

static int feed(struct netif *netif, const uint8_t *pkt, int len) {
    struct pbuf *p = pbuf_alloc(PBUF_RAW, (u16_t)len, PBUF_RAM);
    if (!p) {
        diag.input_allocation_failures++;
        return IN_NO_MEMORY;
    }
    if (pbuf_take(p, pkt, (u16_t)len) != ERR_OK) {
        pbuf_free(p);
        diag.input_copy_failures++;
        return IN_COPY_FAILED;
    }
    depth++;
    err_t err = ip_input(p, netif);
    depth--;
    if (err != ERR_OK) {
        diag.input_stack_errors++;
        return IN_STACK_REJECTED;
    }
    diag.input_packets_ok++;
    return IN_OK;
}

static int deliver_udp(const uint8_t *pkt, const struct parsed *ip, int flags) {
    const uint8_t *udp = pkt + ip->l4off;
    if (ip->l4len < 8 || rd16(udp + 4) < 8 || rd16(udp + 4) > ip->l4len) {
        diag.invalid_packets++;
        return IN_INVALID;
    }
    diag.udp_packets_in++;
    if (!udp_fn) {
        diag.udp_dropped_no_callback++;
        return IN_OK;
    }
    char src[INET6_ADDRSTRLEN], dst[INET6_ADDRSTRLEN];
    ip_text(ip->ipver, ip->src, src, sizeof src);
    ip_text(ip->ipver, ip->dst, dst, sizeof dst);
    udp_fn(src, rd16(udp), dst, rd16(udp + 2), udp + 8, rd16(udp + 4) - 8, flags);
    return IN_OK;
}

static int tun_input(const uint8_t *pkt, int len) {
    struct parsed ip;
    int rc = parse_ip(pkt, len, &ip);
    if (rc == IN_UNSUPPORTED) {
        diag.input_unsupported_packets++;
        return rc;
    }
    if (rc != 0) {
        diag.input_invalid_packets++;
        return rc;
    }
    if (ip.proto == IP_PROTO_UDP) return deliver_udp(pkt, &ip, 0);
    if (ip.proto != IP_PROTO_TCP) {
        diag.input_unsupported_packets++;
        return IN_UNSUPPORTED;
    }
    const uint8_t *tcp = pkt + ip.l4off;
    int alen = ip.ipver == 6 ? 16 : 4;
    if (ip.l4len < 20 || (tcp[12] >> 4) * 4 < 20 || (tcp[12] >> 4) * 4 > ip.l4len ||
        transport_checksum(ip.src, ip.dst, alen, IP_PROTO_TCP, tcp, ip.l4len) != 0) {
        diag.input_invalid_packets++;
        return IN_INVALID;
    }
    int sport = rd16(tcp), dport = rd16(tcp + 2), flags = tcp[13];
    int index = flow_find(ip.ipver, ip.src, sport, ip.dst, dport);
    if ((flags & (TCP_SYN | TCP_ACK)) == TCP_SYN && (!index || flows[index].closed))
        index = flow_new(ip.ipver, ip.src, sport, ip.dst, dport);
    if (!index) {
        diag.dropped_packets++;
        return IN_OK;
    }
    uint8_t *out = malloc((size_t)ip.l4len + 20);
    if (!out) {
        diag.input_allocation_failures++;
        return IN_NO_MEMORY;
    }
    uint8_t peer[4], stack[4] = {10, 0, 0, 1};
    peer_address(index, peer);
    uint8_t *seg = out + 20;
    memcpy(seg, tcp, (size_t)ip.l4len);
    uint32_t old_sum = sum16(ip.src, alen) + sum16(ip.dst, alen) + (uint32_t)dport;
    uint32_t new_sum = sum16(peer, 4) + sum16(stack, 4) + TUN_LISTEN_PORT;
    wr16(seg + 2, TUN_LISTEN_PORT);
    wr16(seg + 16, checksum_update(rd16(seg + 16), old_sum, new_sum));
    put_ip_header(out, 4, IP_PROTO_TCP, peer, stack, ip.l4len);
    rc = feed(&tun_netif, out, ip.l4len + 20);
    free(out);
    return rc;
}

static err_t on_accept(void *arg, struct tcp_pcb *pcb, err_t err) {
    (void)arg;
    if (err != ERR_OK || !pcb) return ERR_VAL;
    const ip4_addr_t *remote = ip_2_ip4(&pcb->remote_ip);
    int index = (int)(lwip_ntohl(ip4_addr_get_u32(remote)) - TUN_PEER_BASE);
    struct conn *c = NULL;
    if (index > 0 && index < flow_cap && flows[index].used && flows[index].sport == pcb->remote_port && open_fn)
        c = conn_new(0, flows[index].ipver);
    if (!c) {
        tcp_abort(pcb);
        return ERR_ABRT;
    }
    struct flow *f = &flows[index];
    f->conn = c->id;
    c->flow = index;
    attach(c, pcb);
    char src[INET6_ADDRSTRLEN], dst[INET6_ADDRSTRLEN];
    ip_text(f->ipver, f->src, src, sizeof src);
    ip_text(f->ipver, f->dst, dst, sizeof dst);
    report_open(c, src, f->sport, dst, f->dport);
    return ERR_OK;
}

static err_t on_connected(void *arg, struct tcp_pcb *pcb, err_t err) {
    struct conn *c = conn_get((int)(intptr_t)arg);
    if (!c || c->pcb != pcb) return ERR_OK;
    if (err != ERR_OK) {
        report_close(c, err);
        c->abort_requested = 1;
        deferred = 1;
        return ERR_OK;
    }
    char src[INET6_ADDRSTRLEN], dst[INET6_ADDRSTRLEN];
    int v6 = IP_IS_V6(&pcb->remote_ip);
    ip_text(v6 ? 6 : 4, v6 ? (const uint8_t *)ip_2_ip6(&pcb->local_ip)->addr : (const uint8_t *)&ip_2_ip4(&pcb->local_ip)->addr, src, sizeof src);
    ip_text(v6 ? 6 : 4, v6 ? (const uint8_t *)ip_2_ip6(&pcb->remote_ip)->addr : (const uint8_t *)&ip_2_ip4(&pcb->remote_ip)->addr, dst, sizeof dst);
    report_open(c, src, pcb->local_port, dst, pcb->remote_port);
    flush_writes(c);
    return ERR_OK;
}

/* ---- exported: lifecycle ---- */

EXPORT int lwip_bridge_init(void) {
    enter();
    ensure_lwip();
    init_refs++;
    leave();
    return 0;
}

EXPORT void lwip_bridge_deinit(void) {
    enter();
    if (init_refs > 0) init_refs--;
    leave();
}

EXPORT int lwip_bridge_set_tun_fd(int fd) {
    enter();
    int rc;
    if (fd < 0) {
        tun_fd = -1;
        rc = -2;
    } else {
        tun_fd = fd;
        rc = 0;
    }
    leave();
    return rc;
}

EXPORT void lwip_bridge_set_output_callback(output_cb callback) {
    enter();
    out_fn = callback;
    leave();
}
EXPORT void lwip_bridge_set_udp_callback(udp_cb callback) {
    enter();
    udp_fn = callback;
    leave();
}
EXPORT void lwip_bridge_set_tcp_callbacks(open_cb open, data_cb data, close_cb close) {
    enter();
    open_fn = open;
    data_fn = data;
    close_fn = close;
    leave();
}
EXPORT void lwip_bridge_set_tcp_write_callback(write_cb callback) {
    enter();
    write_fn = callback;
    leave();
}
EXPORT void lwip_bridge_set_context_callbacks(ctx_output_cb output, ctx_open_cb open, ctx_data_cb data,
                                              ctx_close_cb close) {
    enter();
    ctx_out_fn = output;
    ctx_open_fn = open;
    ctx_data_fn = data;
    ctx_close_fn = close;
    leave();
}
EXPORT void lwip_bridge_set_context_tcp_write_callback(ctx_write_cb callback) {
    enter();
    ctx_write_fn = callback;
    leave();
}

static void abort_conns_of(int ctx) {
    for (int i = 1; i < conn_cap; i++) {
        struct conn *c = conns[i];
        if (c && c->used && c->ctx == ctx) {
            c->abort_requested = 1;
            try_close(c);
        }
    }
}

EXPORT void lwip_bridge_stop_tun(void) {
    enter();
    if (running) {
        abort_conns_of(0);
        if (tun_listener) tcp_close(tun_listener);
        tun_listener = NULL;
        netif_set_down(&tun_netif); /* kept, so lwIP's last pcbs keep a route that drops nothing */
        linger_flows();
        running = 0;
    }
    leave();
}

/* The TUN's own addresses are checked; the stack inside runs on its private 10.0.0.0/8. */
EXPORT int lwip_bridge_start_tun(const char *address, const char *netmask, int ipv6_enabled, const char *ipv6_address) {
    uint8_t probe[16];
    if (!address || !netmask || inet_pton(AF_INET, address, probe) != 1 || inet_pton(AF_INET, netmask, probe) != 1)
        return -1;
    if (ipv6_enabled && ipv6_address && inet_pton(AF_INET6, ipv6_address, probe) != 1) return -1;
    enter();
    lwip_bridge_stop_tun();
    ensure_lwip();
    ip4_addr_t ip, mask, gw;
    IP4_ADDR(&ip, 10, 0, 0, 1);
    IP4_ADDR(&mask, 255, 0, 0, 0);
    ip4_addr_set_zero(&gw);
    int rc = -1;
    if (tun_netif_added || netif_add(&tun_netif, &ip, &mask, &gw, NULL, tun_netif_init, ip_input)) {
        tun_netif_added = 1;
        netif_set_up(&tun_netif);
        netif_set_link_up(&tun_netif);
        struct tcp_pcb *pcb = tcp_new_ip_type(IPADDR_TYPE_V4);
        ip_addr_t bind_ip;
        ip_addr_copy_from_ip4(bind_ip, ip);
        /* The last run's connections may still hold the listener's port (closing, TIME_WAIT). */
        if (pcb) ip_set_option(pcb, SOF_REUSEADDR);
        if (pcb && tcp_bind(pcb, &bind_ip, TUN_LISTEN_PORT) == ERR_OK) {
            tcp_bind_netif(pcb, &tun_netif);
            tun_listener = tcp_listen(pcb);
            if (tun_listener) {
                tcp_accept(tun_listener, on_accept);
                running = 1;
                rc = 0;
            }
        } else if (pcb) {
            tcp_abort(pcb);
        }
        if (rc != 0) netif_set_down(&tun_netif);
    }
    leave();
    return rc;
}

EXPORT int lwip_bridge_is_running(void) {
    enter();
    int r = running;
    leave();
    return r;
}

EXPORT void lwip_bridge_timer_tick(void) {
    enter();
    if (lwip_ready) {
        depth++;
        sys_check_timeouts();
        depth--;
        for (int i = 1; i < conn_cap; i++)
            if (conns[i] && conns[i]->used && conns[i]->pcb) flush_writes(conns[i]);
        sweep_flows();
        deferred = 1;
    }
    leave();
}

EXPORT int lwip_bridge_input_packet(const uint8_t *packet, int length) {
    enter();
    int rc;
    if (!running) {
        diag.input_not_running++;
        rc = IN_NOT_RUNNING;
    } else if (!packet || length <= 0) {
        diag.input_invalid_packets++;
        rc = IN_INVALID;
    } else {
        rc = tun_input(packet, length);
    }
    leave();
    return rc;
}

/* ---- exported: TCP ---- */

static int queue_write(struct conn *c, const uint8_t *data, int length) {
    if (!c || !data || length < 0 || c->close_requested || c->abort_requested || c->reported || !c->pcb ||
        c->q_bytes + c->in_flight + length > MAX_QUEUED_WRITE_BYTES) {
        diag.tcp_write_rejected++;
        return -1;
    }
    if (length == 0) return 0;
    struct chunk *k = malloc(sizeof *k + (size_t)length);
    struct write_record *r = malloc(sizeof *r);
    if (!k || !r) {
        free(k);
        free(r);
        diag.tcp_write_rejected++;
        return -1;
    }
    memcpy(k->data, data, (size_t)length);
    k->len = length;
    k->off = 0;
    k->next = NULL;
    if (c->q_tail) c->q_tail->next = k;
    else c->q_head = k;
    c->q_tail = k;
    c->q_bytes += length;
    r->length = r->remaining = length;
    r->next = NULL;
    if (c->r_tail) c->r_tail->next = r;
    else c->r_head = r;
    c->r_tail = r;
    diag.tcp_write_ok++;
    flush_writes(c);
    return 0;
}

static int read_ack(struct conn *c, int length) {
    if (!c || length < 0) return -1;
    long n = length < c->pending_read ? length : c->pending_read;
    c->pending_read -= n;
    while (c->pcb && n > 0) {
        int step = n > 0xffff ? 0xffff : (int)n;
        tcp_recved(c->pcb, (u16_t)step);
        n -= step;
    }
    return 0;
}

static int output_now(struct conn *c) {
    if (!c) return -1;
    if (c->pcb) {
        flush_writes(c);
        tcp_output(c->pcb);
    }
    return 0;
}

static int request_close(struct conn *c, int abort) {
    if (!c) return -1;
    if (abort) c->abort_requested = 1;
    else c->close_requested = 1;
    if (depth == 0) try_close(c);
    else deferred = 1;
    return 0;
}

EXPORT int lwip_bridge_tcp_write(int conn, const uint8_t *data, int length) {
    enter();
    int rc = queue_write(conn_get(conn), data, length);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_write_generation(int conn, int gen, const uint8_t *data, int length) {
    enter();
    int rc = queue_write(conn_get_gen(conn, gen), data, length);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_read_ack(int conn, int length) {
    enter();
    int rc = read_ack(conn_get(conn), length);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_read_ack_generation(int conn, int gen, int length) {
    enter();
    int rc = read_ack(conn_get_gen(conn, gen), length);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_output(int conn) {
    enter();
    int rc = output_now(conn_get(conn));
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_output_generation(int conn, int gen) {
    enter();
    int rc = output_now(conn_get_gen(conn, gen));
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_close(int conn) {
    enter();
    int rc = request_close(conn_get(conn), 0);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_close_generation(int conn, int gen) {
    enter();
    int rc = request_close(conn_get_gen(conn, gen), 0);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_abort(int conn) {
    enter();
    int rc = request_close(conn_get(conn), 1);
    leave();
    return rc;
}
EXPORT int lwip_bridge_tcp_abort_generation(int conn, int gen) {
    enter();
    int rc = request_close(conn_get_gen(conn, gen), 1);
    leave();
    return rc;
}

static int dial(struct context *x, const char *src, int sport, const char *dst, int dport, int ipver) {
    ip_addr_t local, remote;
    if (!src || !dst || !ipaddr_aton(src, &local) || !ipaddr_aton(dst, &remote) ||
        IP_GET_TYPE(&local) != IP_GET_TYPE(&remote) || dport <= 0 || dport > 0xffff || sport < 0 || sport > 0xffff ||
        loops_back(x, IP_IS_V6(&remote) ? 6 : 4, IP_IS_V6(&remote) ? (const uint8_t *)ip_2_ip6(&remote)->addr
                                                                  : (const uint8_t *)&ip_2_ip4(&remote)->addr))
        return -1;
    int v = IP_IS_V6(&remote) ? 6 : 4;
    if (ipver != v && ipver != 0) return -1;
    struct tcp_pcb *pcb = tcp_new_ip_type(v == 6 ? IPADDR_TYPE_V6 : IPADDR_TYPE_V4);
    if (!pcb) return -1;
    struct conn *c = conn_new(x->id, v);
    if (!c || tcp_bind(pcb, &local, (u16_t)sport) != ERR_OK) {
        if (c) conn_release(c);
        tcp_abort(pcb);
        return -1;
    }
    tcp_bind_netif(pcb, &x->netif);
    attach(c, pcb);
    depth++;
    err_t err = tcp_connect(pcb, &remote, (u16_t)dport, on_connected);
    depth--;
    if (err != ERR_OK) {
        detach(pcb);
        tcp_abort(pcb);
        conn_release(c);
        return -1;
    }
    return c->id;
}

/* The TUN stack only answers connections its clients open. */
EXPORT int lwip_bridge_tcp_connect(const char *src, int sport, const char *dst, int dport, int flags) {
    (void)src, (void)sport, (void)dst, (void)dport, (void)flags;
    return -1;
}

EXPORT int lwip_bridge_udp_send(const char *src, int sport, const char *dst, int dport, const uint8_t *data,
                                int length, int context) {
    uint8_t s[16], d[16];
    int v = src && strchr(src, ':') ? 6 : 4, fam = v == 6 ? AF_INET6 : AF_INET, alen = v == 6 ? 16 : 4;
    if (!src || !dst || length < 0 || length > 65000 || (!data && length) || inet_pton(fam, src, s) != 1 ||
        inet_pton(fam, dst, d) != 1)
        return -1;
    uint8_t *pkt = malloc((size_t)length + 48);
    if (!pkt) return -1;
    int hlen = v == 6 ? 40 : 20;
    uint8_t *udp = pkt + hlen;
    wr16(udp, (uint16_t)sport);
    wr16(udp + 2, (uint16_t)dport);
    wr16(udp + 4, (uint16_t)(length + 8));
    wr16(udp + 6, 0);
    if (length) memcpy(udp + 8, data, (size_t)length);
    uint16_t sum = transport_checksum(s, d, alen, IP_PROTO_UDP, udp, length + 8);
    wr16(udp + 6, sum ? sum : 0xffff);
    put_ip_header(pkt, v, IP_PROTO_UDP, s, d, length + 8);
    enter();
    int rc = 0;
    if (context == 0) {
        emit_tun(pkt, hlen + length + 8, v);
    } else {
        struct context *x = context_get(context);
        if (x && ctx_out_fn) ctx_out_fn(x->id, pkt, hlen + length + 8, v);
        else rc = -1;
    }
    if (rc == 0) diag.udp_packets_out++;
    leave();
    free(pkt);
    return rc;
}

/* ---- exported: contexts ---- */

EXPORT int lwip_bridge_context_create(const char *address, const char *netmask, int ipv6_enabled,
                                      const char *ipv6_address) {
    ip4_addr_t ip, mask, gw;
    if (!address || !ip4addr_aton(address, &ip) || !netmask || !ip4addr_aton(netmask, &mask)) return -1;
    struct context *x = calloc(1, sizeof *x);
    if (!x) return -1;
    if (ipv6_enabled && ipv6_address) {
        if (!ip6addr_aton(ipv6_address, &x->ip6)) {
            free(x);
            return -1;
        }
        x->has_ip6 = 1;
    }
    enter();
    ensure_lwip();
    ip4_addr_set_zero(&gw);
    x->ip4 = ip;
    x->id = next_context_id++;
    int rc = -1;
    if (netif_add(&x->netif, &ip, &mask, &gw, x, context_netif_init, ip_input)) {
        x->netif.rs_count = 0;
        if (x->has_ip6) {
            netif_ip6_addr_set(&x->netif, 0, &x->ip6);
            netif_ip6_addr_set_state(&x->netif, 0, IP6_ADDR_PREFERRED);
        }
        netif_set_up(&x->netif);
        netif_set_link_up(&x->netif);
        x->next = contexts;
        contexts = x;
        rc = x->id;
    }
    leave();
    if (rc < 0) free(x);
    return rc;
}

EXPORT int lwip_bridge_context_destroy(int id) {
    enter();
    struct context **link = &contexts;
    while (*link && (*link)->id != id) link = &(*link)->next;
    struct context *x = *link;
    int rc = -1;
    if (x) {
        abort_conns_of(id);
        *link = x->next;
        netif_remove(&x->netif);
        free(x);
        rc = 0;
    }
    leave();
    return rc;
}

EXPORT int lwip_bridge_context_input_packet(int id, const uint8_t *packet, int length) {
    enter();
    struct context *x = context_get(id);
    struct parsed ip;
    int rc;
    if (!x) {
        diag.input_not_running++;
        rc = IN_NOT_RUNNING;
    } else if (!packet || (rc = parse_ip(packet, length, &ip)) != 0) {
        diag.input_invalid_packets++;
        rc = IN_INVALID;
    } else if ((ip.ipver == 4 ? memcmp(ip.dst, &x->ip4, 4) != 0 : (!x->has_ip6 || memcmp(ip.dst, x->ip6.addr, 16) != 0)) ||
               loops_back(x, ip.ipver, ip.src)) {
        diag.dropped_packets++;
        rc = IN_INVALID;
    } else if (ip.proto == IP_PROTO_UDP) {
        rc = deliver_udp(packet, &ip, id);
    } else if (ip.proto == IP_PROTO_TCP || ip.proto == IP_PROTO_ICMP || ip.proto == IP6_NEXTH_ICMP6) {
        int len = ip.ipver == 4 ? rd16(packet + 2) : 40 + rd16(packet + 4);
        uint8_t *copy = malloc((size_t)len);
        if (!copy) {
            diag.input_allocation_failures++;
            rc = IN_NO_MEMORY;
        } else {
            memcpy(copy, packet, (size_t)len);
            if (ip.proto == IP_PROTO_TCP) clamp_mss(copy, &ip);
            rc = feed(&x->netif, copy, len);
            free(copy);
        }
    } else {
        diag.input_unsupported_packets++;
        rc = IN_UNSUPPORTED;
    }
    leave();
    return rc;
}

EXPORT int lwip_bridge_context_tcp_connect(int id, const char *src, int sport, const char *dst, int dport, int flags) {
    enter();
    struct context *x = context_get(id);
    int rc = x ? dial(x, src, sport, dst, dport, flags) : -1;
    leave();
    return rc;
}

/* ---- exported: diagnostics ---- */

EXPORT int lwip_bridge_get_diagnostics(struct diagnostics *out) {
    if (!out) return -1;
    enter();
    int64_t active = 0, writes = 0, reads = 0;
    for (int i = 1; i < conn_cap; i++) {
        struct conn *c = conns[i];
        if (!c || !c->used) continue;
        active++;
        writes += c->q_bytes + c->in_flight;
        reads += c->pending_read;
    }
    diag.active_tcp_connections = active;
    diag.pending_tcp_write_bytes = writes;
    diag.pending_tcp_read_bytes = reads;
    *out = diag;
    leave();
    return 0;
}

EXPORT int lwip_bridge_get_tun_tcp_profile(struct tcp_profile *out) {
    if (!out) return -1;
    enter();
    memset(out, 0, sizeof *out);
    out->listener_rcv_wnd_max = TCP_WND;
    out->listener_snd_buf_max = TCP_SND_BUF;
    out->listener_option_flags = LWIP_WND_SCALE ? 1 : 0; /* 1: window scaling; no SACK or timestamps here */
    for (int i = 1; i < conn_cap; i++) {
        struct conn *c = conns[i];
        if (c && c->used && c->ctx == 0 && c->pcb && (c->pcb->flags & TF_WND_SCALE)) out->active_window_scale_count++;
    }
    leave();
    return 0;
}
