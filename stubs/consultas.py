"""Stand-in, só para testes e uso local: faz as vezes das APIs de consulta que o SIGMUS chama.
- API ECAD da empresa (dados em stubs/ecad.json): api/ecad/titular/api.php (nome_completo | codigo_titular |
  codigo_ecad), .../titular/filiacoes/api.php e .../titular/pseudonimos/api.php (codigo_titular),
  api/ecad/obra-musical/api.php e api/ecad/fonograma/api.php (termo), ecad/titulares.php?q= (EcadNet, JSON
  compacto em UTF-8 sem escapes \\u), ecad/titular/index.php?q= (Busca Geral).
- API de streams da distribuição: sigmus/api/distribuicao/streams.php?isrc= (médias diárias de stubs/ecad.json).
- Serviços públicos em HTTPS (dados em stubs/publicos.json): minhareceita.org/<cnpj>, api.opencnpj.org/<cnpj>,
  servicodados.ibge.gov.br/api/v2/cnae/subclasses/<código>, viacep.com.br/ws/<cep>/json/.
- Página de recuperação de senha do SSO: sdaauth/connect/java/AuthResetSenhaJavaExt.php (formulário de e-mail;
  o envio leva a ?envio=sucesso, nenhum e-mail é mandado).
Sem o parâmetro de consulta, cada API do ECAD responde 400 (o Inicializador só exige que exista)."""
import html, json, os, re, unicodedata

AQUI = os.path.dirname(os.path.abspath(__file__))


def dados(nome):
    with open(os.path.join(AQUI, nome), encoding='utf-8') as f:
        return json.load(f)


def resposta(obj, status=200, compacto=False):
    sep = (',', ':') if compacto else (', ', ': ')
    return status, 'application/json', json.dumps(obj, ensure_ascii=False, separators=sep)


def sem_parametro(m, q):
    return resposta({'status': 'erro', 'mensagem': 'Informe o parâmetro de consulta.'}, 400)


def normal(texto):
    """Maiúsculas sem acentos, para comparar termos de busca."""
    return ''.join(c for c in unicodedata.normalize('NFD', str(texto).upper()) if not unicodedata.combining(c))


def arg(q, nome):
    return q.get(nome, [''])[0].strip()


def contem(termo, *campos):
    return any(normal(termo) in normal(c) for c in campos)


def pagina(lista):
    return {'resultado': {'content': lista, 'totalElements': len(lista)}}


def data_br(iso):
    """2024-03-15T10:22:31 -> 15/03/2024 - 10:22:31 (formato da API de titulares)."""
    d, h = iso.split('T')
    return '/'.join(reversed(d.split('-'))) + ' - ' + h


def basico(t):
    return {k: v for k, v in t.items() if k not in ('filiacoes', 'pseudonimos')}


def ecad_titular(m, q):
    titulares = dados('ecad.json')['titulares']
    if arg(q, 'nome_completo'):
        achados = [t for t in titulares if contem(arg(q, 'nome_completo'), t['nmTitular'])]
    elif arg(q, 'codigo_titular'):
        achados = [t for t in titulares if t['cdTitularAbramus'] == arg(q, 'codigo_titular')]
    elif arg(q, 'codigo_ecad'):
        achados = [t for t in titulares if t['cdTitularEcad'] == arg(q, 'codigo_ecad')]
    else:
        return sem_parametro(m, q)
    return resposta(pagina([dict(basico(t), dtAlteracao=data_br(t['dtAlteracao']), dtAtualizacao=data_br(t['dtAtualizacao']))
                            for t in achados]))


def ecad_lista_titular(m, q):
    """filiacoes/api.php e pseudonimos/api.php: a lista do titular pedido (vazia se não existe)."""
    codigo = arg(q, 'codigo_titular')
    if not codigo:
        return sem_parametro(m, q)
    t = next((t for t in dados('ecad.json')['titulares'] if t['cdTitularAbramus'] == codigo), {})
    return resposta({m.group(1): t.get(m.group(1), [])})


def ecad_obras(m, q):
    termo = arg(q, 'termo')
    if not termo:
        return sem_parametro(m, q)
    return resposta(pagina([o for o in dados('ecad.json')['obras'] if contem(termo, o['nmObra'], o['cdObra'])]))


def ecad_fonogramas(m, q):
    termo = arg(q, 'termo')
    if not termo:
        return sem_parametro(m, q)
    return resposta(pagina([f for f in dados('ecad.json')['fonogramas']
                            if contem(termo, f['nmFonograma']) or normal(termo).replace('-', '') in f['cdIsrc'].replace('-', '')]))


def buscar_titulares(termo):
    """Busca livre: nome, pseudônimo, códigos ou CPF/CNPJ."""
    return [t for t in dados('ecad.json')['titulares']
            if contem(termo, t['nmTitular'], *[p['nmPseudo'] for p in t['pseudonimos']])
            or termo in (t['cdTitularAbramus'], t['cdTitularEcad'], t['nuCpfCnpj'])]


def ecad_net(m, q):
    """ecad/titulares.php (EcadNet): itens planos, listas de sociedades e pseudônimos, JSON compacto."""
    lista = [dict(basico(t), cdSociedade=[f['nmSociedadeEcad'] for f in t['filiacoes'] if f['dtDesligamento'] == '--'],
                  nmPseudo=[p['nmPseudo'] for p in t['pseudonimos']], cdCaePseudo=[p['cdCae'] for p in t['pseudonimos']])
             for t in buscar_titulares(arg(q, 'q'))] if arg(q, 'q') else []
    return resposta(pagina(lista), compacto=True)


def ecad_busca_geral(m, q):
    """ecad/titular/index.php (Busca Geral): dados do titular com a lista de pseudônimos."""
    lista = [dict(basico(t), nmPseudo=[p['nmPseudo'] for p in t['pseudonimos']]) for t in buscar_titulares(arg(q, 'q'))] if arg(q, 'q') else []
    return resposta(pagina(lista))


PERIODOS = [('1 Dia', 1), ('1 Semana', 7), ('1 Mes', 30), ('3 Meses', 90), ('12 Meses', 365)]


def streams(m, q):
    """Números de cada período = média diária x dias do período (limitado aos dias desde o lançamento)."""
    isrc = arg(q, 'isrc').upper()
    if not isrc:
        return sem_parametro(m, q)
    s = dados('ecad.json')['streams'].get(isrc)
    if not s:
        return resposta({'status': 'erro', 'mensagem': 'ISRC não encontrado: ' + isrc})
    plataformas = {p: {met: dict([(nome, media * min(dias, s['dias'])) for nome, dias in PERIODOS] + [('Total', media * s['dias'])])
                       for met, media in metricas.items()}
                   for p, metricas in s['plataformas'].items()}
    return resposta({'status': 'ok', 'isrc': isrc, 'Plataformas': plataformas})


def cnpj(m, q, opencnpj=False):
    """minhareceita.org e api.opencnpj.org; a OpenCNPJ completa o que estiver em 'opencnpj' no arquivo."""
    numero = m.group(1)
    if len(numero) != 14:
        return resposta({'message': 'CNPJ inválido: ' + numero}, 400)
    base = dados('publicos.json')
    emp = next((e for e in base['empresas'] if e['cnpj'] == numero), None)
    if emp is None:
        return resposta({'message': 'CNPJ ' + numero + ' não encontrado.'}, 404)
    if opencnpj:
        emp = dict(emp, **base['opencnpj'].get(numero, {}))
    return resposta(emp)


def cnae(m, q):
    descricao = dados('publicos.json')['cnaes'].get(m.group(1))
    return resposta([{'id': m.group(1), 'descricao': descricao.upper()}] if descricao else [])


def cep(m, q):
    endereco = dados('publicos.json')['ceps'].get(m.group(1))
    return resposta(dict(cep=m.group(1)[:5] + '-' + m.group(1)[5:], **endereco) if endereco else {'erro': 'true'})


FORM = '''<!DOCTYPE html><html lang="pt-BR"><head><meta charset="utf-8"><title>SDA - Recuperação de Senha</title></head>
<body style="font-family:sans-serif;margin:30px"><h3>Recuperação de Senha</h3>
<p>Informe o e-mail cadastrado para receber o link de redefinição.</p>
<form method="post" action="AuthResetSenhaJavaExt.php"><p style="color:#b00">{erro}</p>
<input type="email" name="email" value="{email}" placeholder="seu@email" style="width:90%"><br><br>
<button type="submit">Enviar</button></form></body></html>'''


def reset_senha(m, q):
    """Sem e-mail mostra o formulário; um e-mail válido leva (refresh) a ?envio=sucesso; inválido volta com aviso."""
    if arg(q, 'envio') == 'sucesso':
        return 200, 'text/html', '<html><body><p>E-mail de recuperação enviado.</p></body></html>'
    email = arg(q, 'email')
    if re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', email):
        return 200, 'text/html', '<html><head><meta http-equiv="refresh" content="0;url=AuthResetSenhaJavaExt.php?envio=sucesso">' \
                                 '</head><body>Enviando...</body></html>'
    erro = 'E-mail inválido.' if 'email' in q else ''
    return 200, 'text/html', FORM.format(erro=erro, email=html.escape(email))


ROTAS = [
    (None, r'/api/ecad/titular/api\.php', ecad_titular),
    (None, r'/api/ecad/titular/(filiacoes|pseudonimos)/api\.php', ecad_lista_titular),
    (None, r'/api/ecad/obra-musical/api\.php', ecad_obras),
    (None, r'/api/ecad/fonograma/api\.php', ecad_fonogramas),
    (None, r'(/sigmus)?/api/distribuicao/streams\.php', streams),
    (None, r'/api/ecad/[a-z-]+(/[a-z-]+)?/api\.php', sem_parametro),
    (None, r'/ecad/titulares\.php', ecad_net),
    (None, r'/ecad/titular/index\.php', ecad_busca_geral),
    (None, r'/sdaauth/connect/java/AuthResetSenhaJavaExt\.php', reset_senha),
    ('minhareceita.org', r'/(\d+)', cnpj),
    ('api.opencnpj.org', r'/(\d+)', lambda m, q: cnpj(m, q, True)),
    ('servicodados.ibge.gov.br', r'/api/v2/cnae/subclasses/(\d+)', cnae),
    ('viacep.com.br', r'/ws/(\d{8})/json/?', cep),
]
