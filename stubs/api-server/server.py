#!/usr/bin/env python3
"""Stand-in for the Eitri API server (api.eitri.tech), which can't be had here.

It serves the two endpoints the SDK calls, over HTTPS, from the data it keeps in data.json:
  GET /eitri-manager-api/o/environments/{environmentKey}/configure?bundleId={packageName}
      -> the environment's configuration; 404 for an unknown key, 400 without a bundle id
         (the SDK itself checks the bundle id when the environment's config asks it to).
  GET /share-api/share/{workspaceId}
      -> {"id": workspaceId, "state": {...}}; 404 for an unknown workspace.
Anything else is 404. start.sh runs it on 127.0.0.1:443, and the tests point the host name
api.eitri.tech at this machine through the JDK's jdk.net.hosts.file (stubs/api-server/hosts).
"""
import json
import re
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

CONFIGURE = re.compile(r"^/eitri-manager-api/o/environments/([^/]+)/configure$")
SHARE = re.compile(r"^/share-api/share/([^/]+)$")


class Handler(BaseHTTPRequestHandler):
    data = {}

    def do_GET(self):
        url = urlsplit(self.path)
        configure = CONFIGURE.match(url.path)
        share = SHARE.match(url.path)
        if configure:
            self.configure(unquote(configure.group(1)), parse_qs(url.query).get("bundleId", [None])[0])
        elif share:
            self.share(unquote(share.group(1)))
        else:
            self.reply(404, {"error": "not.found"})

    def configure(self, environment_key, bundle_id):
        environment = self.data["environments"].get(environment_key)
        if environment is None:
            return self.reply(404, {"error": "environment.not.found"})
        if not bundle_id:
            return self.reply(400, {"error": "bundleId.missing"})
        self.reply(200, environment)

    def share(self, workspace_id):
        state = self.data["workspaces"].get(workspace_id)
        if state is None:
            return self.reply(404, {"error": "workspace.not.found"})
        self.reply(200, {"id": workspace_id, "state": state})

    def reply(self, status, body):
        payload = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + (fmt % args) + "\n")


def main():
    host, port, data_file, cert, key = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4], sys.argv[5]
    with open(data_file, encoding="utf-8") as f:
        Handler.data = json.load(f)
    server = ThreadingHTTPServer((host, port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
