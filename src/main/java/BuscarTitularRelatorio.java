import java.util.function.Consumer;

/** Busca do titular que filtra o relatório (GeracaoRelatorio): a mesma busca de ContratoBuscaTitular. */
public class BuscarTitularRelatorio extends ContratoBuscaTitular {

    public BuscarTitularRelatorio(Consumer<Object[]> callback) {
        // Retorna [id_titular, codigo, nome_completo]
        super("Buscar Titular", linha -> callback.accept(new Object[]{linha[0], linha[1], linha[2]}));
    }
}
