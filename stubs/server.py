#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: serves every endpoint that the app
calls on localhost at the port of baseurl (src/main/res/values/strings.xml), from stubs/data.json.
With arguments, it runs them as a command while it serves and exits with that command's code."""
import json, os, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
devices, emails, tokens = {}, [], {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body).items()}
        name = self.path.strip("/").split("/")[0]
        if name == "app":
            answer = DATA["app"]
        elif name == "device":
            answer = {"id": devices.setdefault(form.get("device"), str(len(devices) + 1))}
        elif name == "mailing_list":
            emails.append(form["email"])
            answer = {"success": True}
        elif name == "promo":
            answer = {"message": DATA["promo"]}
        elif name == "facebook":
            answer = {"user_profile": tokens.setdefault(form["token"], "facebook-user-%d" % (len(tokens) + 1))}
        elif name == "login":
            user = DATA["user"]
            if form.get("username") == user["name"] and form.get("password") == user["password"]:
                answer = {"success": True, "user_profile": user["profile"]}
            else:
                answer = {"success": False}
        elif name == "logout":
            answer = {"success": True}
        elif name.endswith(".png") and os.path.isfile(os.path.join(HERE, name)):
            return self.reply(open(os.path.join(HERE, name), "rb").read(), "image/png")
        else:
            return self.send_error(404)
        self.reply(json.dumps(answer).encode(), "application/json")

    do_GET = do_POST

    def reply(self, content, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(content)))
        self.end_headers()
        self.wfile.write(content)


server = ThreadingHTTPServer(("localhost", 8765), Handler)
if sys.argv[1:]:
    threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.exit(subprocess.call(sys.argv[1:]))
server.serve_forever()
