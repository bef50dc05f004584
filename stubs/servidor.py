#!/usr/bin/env python3
"""Stand-in, só para testes e uso local: faz as vezes dos servidores HTTP/HTTPS que o SIGMUS chama
(parâmetros da empresa, serviço de login SSO, APIs do ECAD e serviços públicos) nas portas 80 e 443.
Cada resposta é calculada a partir do pedido e dos arquivos de dados desta pasta.
Uso: python3 stubs/servidor.py (o script stubs/iniciar o inicia)."""
import json, os, re, ssl, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

AQUI = os.path.dirname(os.path.abspath(__file__))
RAIZ = os.path.dirname(AQUI)


def ler(nome):
    with open(os.path.join(AQUI, nome), encoding='utf-8') as f:
        return f.read()


def parametros(m, q):
    """parametros.php em qualquer host e caminho; stubs/run/versao, se existir, troca a versão servida."""
    texto = ler('parametros.properties')
    arq_versao = os.path.join(AQUI, 'run', 'versao')
    if os.path.exists(arq_versao):
        texto = re.sub(r'(?m)^versao=.*$', 'versao=' + open(arq_versao).read().strip(), texto)
    return 200, 'text/plain; charset=utf-8', texto


def sso(m, q):
    """Serviço de login SSO (stand-in simples): lista os usuários do sistema pedido em 'identificador'."""
    if q.get('identificador', [''])[0] != 'sigmus':
        return 200, 'application/json', json.dumps({'status': 'erro', 'mensagem': 'Sistema não informado.'})
    return 200, 'application/json', json.dumps({'status': 'sucesso', 'usuarios': json.loads(ler('usuarios.json'))}, ensure_ascii=False)


def jar(m, q):
    caminho = os.path.join(RAIZ, 'target', 'SIGMUSWIN.jar')
    if not os.path.exists(caminho):
        return 404, 'text/plain', 'SIGMUSWIN.jar ainda não foi gerado.'
    with open(caminho, 'rb') as f:
        return 200, 'application/java-archive', f.read()


ROTAS = [
    (None, r'.*/parametros\.php', parametros),
    (None, r'.*/sdaauth/api/AuthBaseSSO\.php', sso),
    (None, r'/publico/SIGMUS/SIGMUSWIN\.jar', jar),
]
try:
    from consultas import ROTAS as ROTAS_CONSULTAS
    ROTAS += ROTAS_CONSULTAS
except ImportError:
    pass


class Tratador(BaseHTTPRequestHandler):
    def responder(self):
        partes = urlsplit(self.path)
        host = (self.headers.get('Host') or '').split(':')[0]
        q = parse_qs(partes.query, keep_blank_values=True)
        if self.command == 'POST':
            q.update(parse_qs(self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8'), keep_blank_values=True))
        for h, padrao, funcao in ROTAS:
            m = re.fullmatch(padrao, partes.path)
            if m and (h is None or h == host):
                status, tipo, corpo = funcao(m, q)
                break
        else:
            status, tipo, corpo = 404, 'text/plain', 'Não encontrado'
        if isinstance(corpo, str):
            corpo = corpo.encode('utf-8')
            if 'charset' not in tipo and not tipo.startswith('application/java'):
                tipo += '; charset=utf-8'
        self.send_response(status)
        self.send_header('Content-Type', tipo)
        self.send_header('Content-Length', str(len(corpo)))
        self.end_headers()
        self.wfile.write(corpo)

    do_GET = do_POST = responder

    def log_message(self, fmt, *args):
        pass


def main():
    http = ThreadingHTTPServer(('127.0.0.1', 80), Tratador)
    https = ThreadingHTTPServer(('127.0.0.1', 443), Tratador)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(AQUI, 'run', 'cert.pem'), os.path.join(AQUI, 'run', 'key.pem'))
    https.socket = ctx.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    http.serve_forever()


if __name__ == '__main__':
    main()
