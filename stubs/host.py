#!/usr/bin/env python3
"""Stand-in for the database host that starts and calls JLucene.

The real host cannot be had here. This client does the host's part of one call and no more:
it connects to the server's Unix domain socket, sends one call, prints the reply status and
writes the response bytes. It does not start the server.

Usage:
  host.py SOCKET FUNCTION [-r FILE] [--response FILE] [-i FILE]... [-p KEY=VALUE]...
          [--token TOKEN] [--db-id HEX16 --file-id HEX32...] [--flags N] [--messages N]
          [--handshake] [-o FILE] [--text]

  SOCKET          path of the server's socket (absolute, or relative to the current folder)
  FUNCTION        function name, e.g. jlucene_ping, jlucene_index, jlucene_search
  -r FILE         request file; its bytes are the request body (default: empty temp file)
  --response FILE response file the server writes (default: a temp file, removed afterwards)
  -i FILE         index file, repeatable, passed in order after request and response
  -p KEY=VALUE    URI parameter, repeatable (a key may repeat), URL-encoded
  --token TOKEN   auth token (default: env S2_JLUCENE_AUTH_TOKEN; omitted when neither is set)
  --db-id HEX16   database id, 8 bytes in hex; with --file-id turns on flag 0x01 (file ids)
  --file-id HEX32 file id, 16 bytes in hex, one per index file, same order as -i
  --flags N       ORed into the header flags (2 = cache index searchers, 4 = cache statistics)
  --messages N    spread the descriptors over N messages (default 1)
  --handshake     pass paths in the URI (requestPath, responsePath, auxiliaryPaths,
                  auxiliaryIds) instead of descriptors
  -o FILE         write the response body to FILE (default: stdout, raw bytes)
  --text          print the response body to stdout as UTF-8 text

Prints "status N" to stderr; exits 0 when the status is 200, 1 otherwise.

Examples:
  python3 stubs/host.py /tmp/jl.sock jlucene_ping --token secret
  python3 stubs/host.py /tmp/jl.sock jlucene_search -i idx.bin -p q=title:fox -p l=10 -o hits.bin
"""
import argparse
import os
import socket
import struct
import sys
import tempfile
import urllib.parse


def parse_args():
    ap = argparse.ArgumentParser(description="Stand-in for the database host that calls JLucene.")
    ap.add_argument("socket", help="path of the server's Unix domain socket")
    ap.add_argument("function", help="function name, e.g. jlucene_ping")
    ap.add_argument("-r", "--request", metavar="FILE", help="request file (default: empty temp file)")
    ap.add_argument("--response", metavar="FILE", help="response file (default: temp file)")
    ap.add_argument("-i", "--index", action="append", default=[], metavar="FILE", help="index file (repeatable)")
    ap.add_argument("-p", "--param", action="append", default=[], metavar="KEY=VALUE",
                    help="URI parameter (repeatable)")
    ap.add_argument("--token", default=os.environ.get("S2_JLUCENE_AUTH_TOKEN"),
                    help="auth token (default: env S2_JLUCENE_AUTH_TOKEN)")
    ap.add_argument("--db-id", metavar="HEX16", help="database id, 16 hex digits")
    ap.add_argument("--file-id", action="append", default=[], metavar="HEX32", help="file id, 32 hex digits (repeatable)")
    ap.add_argument("--flags", type=int, default=0, metavar="N", help="ORed into the header flags")
    ap.add_argument("--messages", type=int, default=1, metavar="N", help="number of descriptor messages")
    ap.add_argument("--handshake", action="store_true", help="pass paths in the URI")
    ap.add_argument("-o", "--output", metavar="FILE", help="write the response body here (default: stdout)")
    ap.add_argument("--text", action="store_true", help="print the response body as UTF-8 text")
    a = ap.parse_args()
    if any("=" not in p for p in a.param):
        ap.error("-p takes KEY=VALUE")
    if (a.db_id is None) != (not a.file_id):
        ap.error("--db-id and --file-id go together")
    if a.db_id is not None:
        try:
            a.db_id = bytes.fromhex(a.db_id)
            a.file_id = [bytes.fromhex(f) for f in a.file_id]
        except ValueError:
            ap.error("ids must be hex")
        if len(a.db_id) != 8 or any(len(f) != 16 for f in a.file_id):
            ap.error("--db-id takes 16 hex digits, --file-id 32")
        if len(a.file_id) != len(a.index):
            ap.error("give one --file-id per index file")
    if not a.handshake and not 1 <= a.messages <= 2 + len(a.index):
        ap.error("--messages must be between 1 and the descriptor count")
    return a


def build_uri(function, params):
    return (function + "?" + urllib.parse.urlencode(params, safe="", quote_via=urllib.parse.quote)).encode()


def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise ConnectionError("connection closed before the reply")
        buf += chunk
    return buf


def call(a, request_path, response_path):
    params = [tuple(p.split("=", 1)) for p in a.param]
    ids = [(a.db_id + f).hex() for f in a.file_id]
    flags = a.flags
    fds = []
    if a.handshake:
        params += [("requestPath", os.path.abspath(request_path)),
                   ("responsePath", os.path.abspath(response_path))]
        if a.index:
            params.append(("auxiliaryPaths", ":".join(os.path.abspath(p) for p in a.index)))
        if ids:
            params.append(("auxiliaryIds", ":".join(ids)))
    if a.token is not None:
        params.append(("token", a.token))
    uri = build_uri(a.function, params)
    cache_info = b""
    if not a.handshake:
        fds = [os.open(request_path, os.O_RDONLY), os.open(response_path, os.O_RDWR)]
        fds += [os.open(p, os.O_RDONLY) for p in a.index]
        if a.db_id is not None:
            flags |= 0x01
            if a.index:
                cache_info = (a.db_id + struct.pack("<q", 16 * len(a.index))
                              + b"".join(a.file_id))
    messages = 0 if a.handshake else a.messages
    header = struct.pack("<5q", 1, len(fds), messages, len(uri) + len(cache_info), flags)
    try:
        with socket.socket(socket.AF_UNIX, socket.SOCK_STREAM) as sock:
            sock.connect(a.socket)
            sock.sendall(header)
            for m in range(messages):  # spread the descriptors evenly, in order
                part = fds[m * len(fds) // messages:(m + 1) * len(fds) // messages]
                socket.send_fds(sock, [b"\0"], part)
            sock.sendall(cache_info + uri + struct.pack("<q", os.path.getsize(request_path)))
            status, count = struct.unpack("<2q", recv_exact(sock, 16))
    finally:
        for fd in fds:
            os.close(fd)
    with open(response_path, "rb") as f:
        body = f.read(count)
    return status, body


def main():
    a = parse_args()
    temps = []

    def temp_file():
        fd, path = tempfile.mkstemp(prefix="host-stub-")
        os.close(fd)
        temps.append(path)
        return path

    try:
        request_path = a.request if a.request is not None else temp_file()
        if not os.path.exists(request_path):
            open(request_path, "wb").close()
        response_path = a.response if a.response is not None else temp_file()
        open(response_path, "wb").close()  # create or empty it
        status, body = call(a, request_path, response_path)
    except OSError as ex:
        print("error: %s" % ex, file=sys.stderr)
        return 1
    finally:
        for path in temps:
            os.unlink(path)
    print("status %d" % status, file=sys.stderr)
    if a.output:
        with open(a.output, "wb") as f:
            f.write(body)
    elif a.text:
        sys.stdout.write(body.decode("utf-8", errors="replace"))
        sys.stdout.flush()
    else:
        sys.stdout.buffer.write(body)
        sys.stdout.buffer.flush()
    return 0 if status == 200 else 1


if __name__ == "__main__":
    sys.exit(main())
