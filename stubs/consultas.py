"""Stand-in, só para testes e uso local: APIs de consulta que o SIGMUS chama (ECAD da empresa).
Sem parâmetro de consulta, cada API responde 400 com a mensagem de erro (o Inicializador só exige que exista)."""
import json


def sem_parametro(m, q):
    return 400, 'application/json', json.dumps({'status': 'erro', 'mensagem': 'Informe o parâmetro de consulta.'}, ensure_ascii=False)


ROTAS = [
    (None, r'/api/distribuicao/streams\.php|/api/ecad/[a-z-]+(/[a-z-]+)?/api\.php', sem_parametro),
]
